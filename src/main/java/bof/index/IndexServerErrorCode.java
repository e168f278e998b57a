/*
 * Index service error codes; toString returns the text MessageHelper gives for the constant's name
 * instead of the name.
 */
package bof.index;

import bof.util.MessageHelper;

public enum IndexServerErrorCode {
	UNKNOWN_ERROR,		
	/* 索引目录无效 */
	INDEX_DIRECTORY_INVALID,
	/* 重建索引正在执行 */
	REBUILD_INDEX_IS_RUNNING,
	/* 索引未初始化化 */
	INDEX_NOT_INIT,
	/*参数值无效*/
	PARAMETER_VALUE_INVALID;
	
	private static final MessageHelper helper = MessageHelper.getInstance(IndexServerErrorCode.class);
	
	@Override
	public String toString() {
		return helper.getMessage(this.name());
	}
}
