package bof.index;

/**
 * 准备索引命令标识
 */
public enum IndexCommandType {

	/* 准备索引开始 */
	REBUILDINDEX_BEGIN,
	/* 准备索引总数 */
	REBUILDINDEXCOUNT,
	/* 准备索引结束 */
	REBUILDINDEX_END,
	/* 正在准备索引 */
	REBUILDINDEX,
	/* 清除所有索引 */
	CLEANINDEX,
	/* 清除人工生成的索引 */
	CLEANMANUALINDEX,
	/* 删除文档索引 */
	DELETEDOCUMENT,
	/* 创建文档索引 */
	ADDDOCUMENT,
	/* 未知命令 */
	UNKNOWN;	
}
