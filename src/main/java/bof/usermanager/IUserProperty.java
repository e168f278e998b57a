package bof.usermanager;

/**
 * 用户属性
 */
public interface IUserProperty {
}
