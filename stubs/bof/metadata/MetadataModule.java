// Stand-in for the host framework's metadata module: keeps the documents by id, the last one added
// for an id replacing the one before.
package bof.metadata;

import bof.metadata.assist.CategoryResource;

import java.util.HashMap;
import java.util.Map;

public class MetadataModule implements IMetadataModule {
	private final Map<String, CategoryResource> documents = new HashMap<String, CategoryResource>();

	public void addCategoryResource(CategoryResource resource) {
		documents.put(resource.getId(), resource);
	}

	public void deleteDocument(String id) {
		documents.remove(id);
	}

	public CategoryResource getDocument(String id) {
		return documents.get(id);
	}
}
