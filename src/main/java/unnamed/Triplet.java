package unnamed;

/**
 * 三个整数值的存取接口
 */
public interface Triplet {

    /**
     * 返回第一个元素
     */
    int getFirst();

    /**
     * 设置第一个元素
     */
    void setFirst(int first);

    /**
     * 返回第二个元素
     */
    int getSecond();

    /**
     * 设置第二个元素
     */
    void setSecond(int second);

    /**
     * 返回第三个元素
     */
    int getThird();

    /**
     * 设置第三个元素
     */
    void setThird(int third);
}
