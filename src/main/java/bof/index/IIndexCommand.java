package bof.index;

import java.util.List;

/**
 * 命令处理用接口
 */
public interface IIndexCommand {

	/**
	 * 获得命令类型
	 * 
	 * @return
	 */
	public IndexCommandType getIndexCommandType();

	/**
	 * 获取int型值用于进度显示
	 * 
	 * @return
	 */
	public int getIntValue();

	/**
	 * 获取String型值用于进度显示
	 * 
	 * @return
	 */
	public String getStringValue();

	/**
	 * 获取需要建索引的文档列表
	 * 
	 * @return
	 */
	public List<IDocument> getDocumnetList();
}
