package unnamed;

/** 列表项来源 */
public interface ItemSource {

    /** 查找指定序号的对象
     * 
     * @param index 对象序号
     * @return 返回序号相应的对象 */
    public Object getItem(int index);

    /** 获取总数
     * 
     * @return 列表项总数 */
    public int getCount();
}
