package unnamed;

/**
 * SDK环境持有的数据管理者.
 */
public class DataManager {
}
