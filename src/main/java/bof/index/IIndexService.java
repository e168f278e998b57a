package bof.index;

import bof.framework.IModule;

import java.io.IOException;
import java.util.List;

/**
 * Index service module. Documents added or deleted here take effect through commit(), which by its
 * own contract copies the rebuilt index over the current one and restarts the searcher. Rebuild
 * progress is reported by queueing IIndexCommand values through addCommandQueue, and read back
 * with getRebuildIndexPercent. addCommandQueue declares InterruptedException, so queueing may
 * wait. The recursive flag on the reference searches selects whether references are followed beyond
 * one level.
 */
public interface IIndexService extends IModule {
	
	/**
	 * 设置索引文件所在路径
	 * @param indexDirectory
	 * @throws IOException
	 */
	public void setIndexDirectory(String indexDirectory) throws IOException;
	
	/**
	 * 获得当前使用的索引文件路径
	 * @return
	 * @throws IOException
	 */
	public String getIndexDirectory() throws IOException;
	
	/**
	 * 索引文件是否有效
	 * @return
	 */
	public IndexStatus getIndexStatus();
	
	/**
	 * 重置索引重建标记
	 * @param status
	 */
	public void setReindexing(boolean status);
	
	/**
	 * 清除全部索引
	 */
	public void cleanIndex() throws IOException;
	
	/**
	 * 清除人工生成的索引
	 */
	public boolean cleanManualIndex() throws IOException;
	
	/**
	 * 增加索引文档
	 */
	public void addDocument(IDocument doc) throws IOException;

	/**
	 * 增加索引文档
	 */
	public void addDocuments(List<IDocument> docs) throws IOException;

	/**
	 * 根据文档ID删除索引
	 */
	public void deleteDocument(String id) throws IOException;

	/**
	 * 根据文档ID删除索引
	 */
	public void deleteDocuments(List<IDocument> docs) throws IOException;
	
	/**
	 * 重建后复制新的索引文件覆盖现有索引,并重启搜索器
	 */
	public void commit() throws IOException;
	
	/**
	 * 根据文档ID搜索索引
	 */
	public IDocument searchDocumentById(String id) throws IOException;

	/**
	 * 根据指定字段和内容搜索索引
	 * 
	 * @param fieldName
	 * @param searchKey
	 * @return
	 * @throws IOException
	 */
	public List<IDocument> searchByFieldValue(String fieldName, String searchKey) throws IOException;
	
	/**
	 * 关键字预搜索
	 * @param key
	 * @return
	 */
	public List<String> presearch(String key, List<String> fields, String term) throws IOException;
	
	/**
	 * 关键字查询接口
	 * @param key
	 * @param offset
	 * @param limit
	 * @return
	 */
	public List<IDocument> searchByKeywords(String key, List<String> fields, String term,int offset, int limit) throws IOException;
	
	/**
	 * 查询被指定对象引用的上游文档
	 * @param doc
	 * @param reftypes
	 * @param recursive
	 * @return
	 */
	public List<IDocument> searchByReferenced(IDocument doc, List<String> reftypes, boolean recursive) throws IOException;
	
	/**
	 * 查询引用了指定对象的下游文档
	 * @param doc
	 * @param reftypes
	 * @param recursive
	 * @return
	 */
	public List<IDocument> searchReferringTo(IDocument doc, List<String> reftypes, boolean recursive)	throws IOException;
	
	/**
	 * 请求索引服务准备索引进度的命令
	 * @param cmd
	 */
	public void addCommandQueue(IIndexCommand cmd) throws InterruptedException;
	
	/**
	 * 查询当前索引准备进度的百分比
	 * @return
	 */
	public int getRebuildIndexPercent();
}
