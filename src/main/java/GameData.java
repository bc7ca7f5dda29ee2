// 游戏数据类，存储游戏中的角色和地点信息
public final class GameData{
    // 游戏角色名称数组，存储游戏中所有角色的名字
    public static String[] characterNames = { "传武", "鲜儿"};
    
    // 游戏地点名称数组，存储游戏中所有场景/地图的中文名称
    public static String[] locationNames = { "山场子", "上山", "传武家","老把头房间", "鲜儿房间", "后山" };
    
    // 游戏地点ID数组，存储游戏中所有场景/地图的系统标识符
    public static String[] locationIds = { "shanchangzi", "xueshan", "fangjian","fangjian1", "fangjian2", "houshan" };

    // 剧情文本
    public static String introText = "传武回到家之后，父亲朱开山，哥哥传文先后回家了，朱家一家人终于团圆了。";
}
