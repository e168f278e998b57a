package bof.index;

/**
 * 索引服务的状态,
 *
 */
public enum IndexStatus {
	/*索引服务无效*/
	INVALID,
	/*索引服务为空*/
	EMPTY,
	/*索引服务正在准备必要索引*/
	REINDEXING,
	/*索引服务正常*/
	AVAILABLE,
	/*索引服务错误*/
	UNKNOWN
}
