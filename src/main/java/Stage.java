// 场景类，载入时创建，暂不保存任何数据
public final class Stage{
    /**
     * Takes no arguments and sets no fields, so every instance is alike.
     */
    public Stage(){
        
    }
}
