/*
 * Orders IFunction values by name with Chinese-locale collation.
 */
package bof.usermanager;

import bof.user.IFunction;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class FunctionComparator implements Comparator<IFunction> {
	/**
	 * When both names are null, 1 - 1 gives 0, so they are equal; if only f1's is null, 1 - 0 puts
	 * it after f2.
	 */
	public int compare(IFunction f1, IFunction f2) {
		// A null name sorts last; otherwise Chinese-locale collation order.
		if (f1.getName() == null || f2.getName() == null)
			return (f1.getName() == null ? 1 : 0) - (f2.getName() == null ? 1 : 0);
		return Collator.getInstance(Locale.CHINESE).compare(f1.getName(), f2.getName());
	}				
}
