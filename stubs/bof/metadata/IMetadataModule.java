// Stand-in for the host framework's metadata module, which indexes the module's objects.
package bof.metadata;

import bof.metadata.assist.CategoryResource;

public interface IMetadataModule {
	void addCategoryResource(CategoryResource resource);

	void deleteDocument(String id);
}
