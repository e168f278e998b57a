package bof.usermanager;

import bof.user.IFunction;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class FunctionComparator implements Comparator<IFunction> {
	public int compare(IFunction f1, IFunction f2) {
		// Returns 1 when either name is null; otherwise Chinese-locale collation order.
		if (f1.getName() == null || f2.getName() == null)
			return 1;
		return Collator.getInstance(Locale.CHINESE).compare(f1.getName(), f2.getName());
	}				
}
