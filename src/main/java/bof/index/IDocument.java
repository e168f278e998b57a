package bof.index;

import java.io.Serializable;
import java.util.List;

/**
 * Unit the index service adds, deletes and returns. It extends Serializable, so every field an
 * implementation holds must be serializable as well.
 */
public interface IDocument extends Serializable {
	/**
	 * 文档OBJECTID
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * 文档NAME
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * 文档ALIAS
	 * 
	 * @return
	 */
	public String getAlias();

	/**
	 * 文档DESCRIPTION
	 * 
	 * @return
	 */
	public String getDesc();

	/**
	 * 文档TYPE
	 * 
	 * @return
	 */
	public String getType();

	/**
	 * 文档路径
	 * 
	 * @return
	 */
	public String getPath();

	/**
	 * 文档内容
	 * 
	 * @return
	 */
	public String getContent();

	/**
	 * 文档AFFE反向引用
	 * 
	 * @return
	 */
	public List<String> getRefid();

	/**
	 * 文档AFFE正向引用
	 * 
	 * @return
	 */
	public List<String> getAffid();

	/**
	 * 文档引用状态,用户文档引用状态更新
	 * 
	 * @return
	 */
	public String getFlag();
	
	/**
	 * 返回文档的倒排索引权重
	 * @return
	 */
	public int getDocOrder();
}
