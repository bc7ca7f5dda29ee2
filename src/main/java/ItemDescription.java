// 物品描述类，负责解析和生成物品的显示文本和效果描述
public final class ItemDescription{
    // 物品的标题/名称
    public String title = new String();
    
    // 处理后的描述文本行数组
    public String[] lines;
    
    // 物品等级
    public int level = 0;
    
    // 物品价格
    public int cost = 999;

    // 物品效果数组，每个元素包含[效果类型, 效果数值]
    // 效果类型说明：
    // 1: 体力
    // 2: 内力
    // 3: 群补体力
    // 4: 群补内力
    // 5: 复活体力
    // 6: 内力
    // 7: 攻击
    // 8: 防御
    public int[][] effects;

    // 构造函数，解析物品描述字符串并生成显示文本
    // desc: 包含物品信息的描述字符串，格式：名称,等级,价格,说明,效果数量,类型#数值,类型#数值...
    // itemType: 物品类型（未使用）
    public ItemDescription(String desc, int itemType){
        TextReader reader = new TextReader();
        reader.clear();
        reader.setText(desc);
        // Fields are read in a fixed order: name, level, price, text, effect count, then the
        // pairs. For "Herb,1,50,heals,2,1#100,7#-5" this gives title Herb, level 1, cost 50 and
        // two effects.
        title = reader.readTokenUntil(",", true);//读字符串到下一个","
        level = reader.readIntUntil(",", true);//读整数到下一个","
        cost = reader.readIntUntil(",", true);
        String prefix = reader.readTokenUntil(",", true);
        // The text is joined straight onto the title with no separator, and effect phrases are
        // appended after it.
        String fullText = title + prefix;
        int effectCount = reader.readIntUntil(",", true);
        // A count of 0 gives an empty array, and the text is then just the title plus the
        // description.
        effects = new int[effectCount][2];
        // Each pair is type#value; a type outside 1 to 8 is stored in effects but adds no text to
        // the description.
        for(int i = 0; i < effectCount; ++i){
            // The last pair has no trailing comma, so its value is read from the rest of the
            // string instead of up to a comma.
            if(i == effectCount - 1){
            	// 如果是最后一个属性
                effects[i][0] = reader.readIntUntil("#", true);
                effects[i][1] = reader.readRestInt();
            }else{
                effects[i][0] = reader.readIntUntil("#", true);
                effects[i][1] = reader.readIntUntil(",", true);
            }
            // 生成效果描述文本
            switch(effects[i][0]){//效果类型
               case 1:
                   // Positive values get an explicit plus; zero and negative values print as they
                   // are, so 0 shows as 体力0 and -5 keeps its own minus sign.
                   if(effects[i][1] > 0){
                      fullText = fullText + "体力+" + String.valueOf(effects[i][1] ) + " ";
                   }else{
                       fullText = fullText + "体力" + String.valueOf(effects[i][1] ) + " ";
                   }
                   break;
               case 2:
                   if(effects[i][1] > 0){
                       fullText = fullText + "内力+"  + String.valueOf(effects[i][1] ) + " ";
                       }else{
                      fullText = fullText + "内力" + String.valueOf(effects[i][1] ) + " ";
                   }
                   break;
               case 3:
                   if(effects[i][1] > 0){
                       fullText = fullText + "群补体力+" + String.valueOf(effects[i][1] ) + " ";
                   }else{
                      fullText = fullText + "群补体力" + String.valueOf(effects[i][1] ) + " ";
                   }
                   break;
               case 4:
                   if(effects[i][1] > 0){
                       fullText = fullText + "群补内力+"  + String.valueOf(effects[i][1] ) + " ";
                   }else{
                       fullText = fullText + "群补内力" + String.valueOf(effects[i][1] ) + " ";
                   }
                   break;
               case 5:
                   if(effects[i][1] > 0){
                       fullText = fullText + "复活体力+" + String.valueOf(effects[i][1] ) + " ";
                   }else{
                       fullText = fullText + "复活体力" + String.valueOf(effects[i][1] ) + " ";
                   }
                   break;
               // Type 6 writes the same 内力 label as type 2.
               case 6:
                   if(effects[i][1] > 0){
                       fullText = fullText + "内力+" + String.valueOf(effects[i][1] ) + " ";
                   }else{
                      fullText = fullText + "内力"+ String.valueOf(effects[i][1] ) + " ";
                   }
                   break;    
               case 7:
                   if(effects[i][1] > 0){
                       fullText = fullText + "攻击+" + String.valueOf(effects[i][1]) + " ";
                   }else{
                       fullText = fullText + "攻击" + String.valueOf(effects[i][1]) + " ";
                   }
                   break;
               case 8:
                   if(effects[i][1] > 0){
                       fullText = fullText + "防御+" + String.valueOf(effects[i][1]) + " ";
                   }else{
                       fullText = fullText + "防御" + String.valueOf(effects[i][1]) + " ";
                   }
                   break;
            }
        }
        // For the example the text becomes "Herbheals体力+100 攻击-5 " with a trailing space, and it
        // is wrapped into display lines for a width of 180.
        lines = ScreenUtil.wrapText(fullText, 180, false);
    }
}
