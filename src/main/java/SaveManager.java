/*
 * Stores and restores game progress in four save slots, each kept as record 1 of its own record
 * store named by the slot index followed by saveSuffix. saveGame serialises everything into one
 * byte array of ints, and loadGame reads the same ints back in the same order, so the two methods
 * must change together. loadSlotSummaries reads only the leading time, map and team ints of each
 * slot into slotInfo, the text shown for each slot. saveGame updates that slot's entry as it
 * writes, so it relies on the summaries having been loaded first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 游戏存档管理器，负责游戏存档的保存和读取
// 该类提供了管理4个游戏存档槽位的方法
public final class SaveManager{
    // 存档信息数组，存储每个存档槽位的详细信息
    // slotInfo[槽位][信息类型]：0-日期，1-时间，2-地点，3-队伍成员数量
    public static String[][] slotInfo;

    // 存档文件后缀名
    public static String saveSuffix = "Save5"; 

    // 刷新存档槽位信息
    public static final void refreshSlots(){
        loadSlotSummaries();
    }

    // 加载所有存档槽位的摘要信息
    public static final void loadSlotSummaries(){
        // Every entry starts as an empty string, so a slot with no record or with unreadable data
        // shows blank text.
        slotInfo = new String[4][4];

        // 初始化存档信息数组
        for(int i = 0; i < 4; ++i){
            for(int j = 0; j < 4; ++j){
                slotInfo[i][j] = "";
            }
        }
        for(int i = 0; i < slotInfo.length; ++i){
        	// 存档主数据
            byte[] rawData = null;
            int dataLength = -1;
            int recordCount = 0;
            
            // Opening with create set to true makes an empty store for an unused slot; with no
            // records dataLength stays -1 and the slot is skipped below.
            try{
            	// 打开存档,并且加载存档数据
            	// 存档名为槽位索引加上saveSuffix
                RecordStore recordStore = RecordStore.openRecordStore(i + saveSuffix, true);
                // 获取记录数量
                recordCount = recordStore.getNumRecords();
                if(recordCount >= 1){
                	// 获取记录长度
                    dataLength = recordStore.getRecordSize(1);
                    // 分配存档数据缓冲区
                    rawData = new byte[dataLength];
                    // 加载存档数据
                    recordStore.getRecord(1, rawData, 0);
                }
                recordStore.closeRecordStore();
            }catch(Exception e){
            	// 异常处理
                System.out.println(e.getMessage());
            }
            
            // 加载对应的存档信息
            if(dataLength > 0){
            	//把byte数组当作流来读
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(rawData));
                try{
                	// Six ints of time come first; only indexes 1 to 4 are shown, and the rest are
                	// read just to move past them.
                	int[] saveTime = new int[6];
                	// 读取存档时间数据
                    for(int k = 0; k < 6; ++k){
                       saveTime[k] = data.readInt();
                    }
                    slotInfo[i][0] = saveTime[1] + "月" + saveTime[2] + "日";
                    slotInfo[i][1] = saveTime[3] + ":";
                    // Minutes get a leading zero: hour 9 and minute 5 give 9:05.
                    if(saveTime[4] < 10){
                    	 slotInfo[i][1] += "0" + saveTime[4];
                    }else{
                        slotInfo[i][1] += saveTime[4]; 
                    }
                    int mapIndex = data.readInt();
                    int teamSize = data.readInt();
                    slotInfo[i][3] = "" + teamSize; 
                    // The map int indexes locationNames, so an index outside that array throws
                    // into the catch after the team size is set, leaving only the place text
                    // blank.
                    slotInfo[i][2] = GameData.locationNames[mapIndex];
                }catch(Exception e){
                    System.out.println("read error" + e.getMessage());
                }
            }
        }
    }
    
    // 保存游戏到指定存档槽位
    // slotIndex: 存档槽位索引
    // players: 游戏中的角色数组
    // events: 事件控制器实例
    // mapIndex: 当前地图索引
    public static final void saveGame(int slotIndex, Player[] players, EventController events, int mapIndex){
        // Layout written: six time ints, map index, team size, eight ints per saved player, money,
        // item counts, tile position, one flag per location, then each event state as a length
        // followed by its values.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 构造一个新的数据输出流，将数据写入指定的底层输出流。计数器written设置为零。
        DataOutputStream out = new DataOutputStream(bos);
        try{
            System.out.println("-----------------------saveRecord-------------------");
            int[] saveTime = ScreenUtil.getDateTime();             
            // 保存存档日期
            for(int k = 0; k < 6; ++k){           
               out.writeInt(saveTime[k]);                   
            }
            // 更新该槽位的存档信息
            slotInfo[slotIndex][0] = new String();
            slotInfo[slotIndex][1] = new String();
            slotInfo[slotIndex][2] = new String();
            slotInfo[slotIndex][3] = new String();
            
            slotInfo[slotIndex][0] = saveTime[1] + "月" + saveTime[2] + "日";
            slotInfo[slotIndex][1] = saveTime[3] + ":";
            // 分钟不足两位时补0
            if(saveTime[4] < 10){
                slotInfo[slotIndex][1] += "0" + saveTime[4];            
            }else{
                slotInfo[slotIndex][1] += saveTime[4];
            }
            
            // 存入地图id
            out.writeInt(mapIndex);
            
            slotInfo[slotIndex][2] = GameData.locationNames[mapIndex];
            int activeCount = 0;
            
            // 获取活跃数量
            for(int i=0;i<players.length;i++){
            	if(players[i].active)//已在队伍中的角色
            	activeCount++;
            }
            
            // 写入队伍成员数量
            out.writeInt(activeCount);
            slotInfo[slotIndex][3] = activeCount + "";           
  
            // Only indexes below the active count are checked, so the player records written match
            // that count only when the active players sit at the front of the array, which is also
            // where loadGame puts them back.
            for(int i = 0; i < activeCount; ++i){
            	// 找到对应的活跃角色，并存下参数
            	if(players[i].active){
                     // loadGame reads these eight ints back as the arguments to loadState, in this
                     // same order.
                     out.writeInt(players[i].level);//角色等级
                     out.writeInt(players[i].curBlood);//角色体力
                     out.writeInt(players[i].clothes);//角色衣服
                     out.writeInt(players[i].curEnergy);//角色能量
                     out.writeInt(players[i].exp);//角色经验
                     out.writeInt(players[i].equippedItems[0]);
                     out.writeInt(players[i].equippedItems[1]);
                     out.writeInt(players[i].equippedItems[2]);
            	}
             
            }
            
            // 存储金钱数量
            out.writeInt(players[0].money);

            // For each item index, the count of the first food entry with that id is written, then
            // the count of the first clothing entry with that id. Ids with no entry write nothing,
            // so loading needs the same inventory ids to keep the stream aligned.
            for(int itemIndex = 0; itemIndex < MoonBoxCanvas.items.length; ++itemIndex){
            	// 存储食物
                for(int j = 0; j < MoonBoxCanvas.eatInventory.length; ++j){
                    if(MoonBoxCanvas.eatInventory[j][0] == itemIndex){
                       out.writeInt(MoonBoxCanvas.eatInventory[j][1]);
                       break;
                    }
                }
                // 存储衣服
                for(int j = 0; j < MoonBoxCanvas.clothInventory.length; ++j){
                    if(MoonBoxCanvas.clothInventory[j][0] == itemIndex){
                       out.writeInt(MoonBoxCanvas.clothInventory[j][1]);
                       break;
                    }
                }  
            }

            players[0].updateTile();
            // 保存存档坐标
            out.writeInt(Player.tileX);
            out.writeInt(Player.tileY);

            // One flag is written per entry of locationIds, so adding a location changes the
            // record length and saves written before the change no longer line up.
            for(int idx = 0; idx < GameData.locationIds.length; ++idx){
            	// 保存地图加载标志
                out.writeInt(events.mapLoadFlags[idx]);
            }
            for(int l = 0; l < events.eventStates.length; ++l){
            	// 遍历事件状态，有则保存数据
                if(events.eventStates[l] != null){
                    out.writeInt(events.eventStates[l].length);
                    for(int k = 0; k < events.eventStates[l].length; ++k){
                        out.writeInt(events.eventStates[l][k]);
                    }
                }else{
                	// 保存空的事件状态
                    out.writeInt(0);
                }
            }   
        }catch(Exception e){
            // A failure here only logs; the bytes written so far are still stored by the block
            // below.
            System.out.println("save error " + e.getMessage());
        }
        try{
            RecordStore rs = RecordStore.openRecordStore(slotIndex + saveSuffix, true); 
            // An empty store gets the data via addRecord, which creates record 1; later saves
            // overwrite record 1.
            if(rs.getNumRecords() < 1){
                rs.addRecord(bos.toByteArray(), 0, bos.size());        
            }else{
                rs.setRecord(1, bos.toByteArray(), 0, bos.size());
            }
            rs.closeRecordStore();
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
    }
    
    // 从指定存档槽位加载游戏数据
    // slotIndex: 存档槽位索引
    // players: 游戏中的角色数组
    // events: 事件控制器实例
    public static final void loadGame(int slotIndex, Player[] players, EventController events){
        // 加载存档
    	byte[] rawData = null;
    	int dataLength = -1;
        int recordCount = 0;
        try{
        	// 加载存档块
            RecordStore rs = RecordStore.openRecordStore(slotIndex + saveSuffix, true);
            recordCount = rs.getNumRecords();
            if(recordCount >= 1){
            	// 加载存档数据
                dataLength = rs.getRecordSize(1);
                rawData = new byte[dataLength];
                rs.getRecord(1, rawData, 0);  
            }
            rs.closeRecordStore(); 
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
        // Nothing is applied unless the record exists and is non-empty, so loading an empty slot
        // leaves the game state untouched.
        if(dataLength > 0){
        	// 转换对应的存档 --字节数组--换数据流--读取存档数据
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(rawData));
            try{
               int[] saveTime = new int[6];
               // The six time ints are read only to step past them.
               for(int k = 0; k < 6; ++k){
                   saveTime[k] = data.readInt();                       
               }
               
               // 读取地图的索引
               FightGame.mapID = data.readInt();
               // 读取存档中角色的数量
               int size = data.readInt();
               
               for(int i = 0; i < size; ++i){
                    // Java evaluates arguments left to right, so the eight reads arrive in the
                    // order saveGame wrote them; a failure for one player is logged and the loop
                    // goes on to the next.
                    try{
                    	//加载对应的存档玩家属性数据
                         players[i].loadState(i, data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt()); 
                    }catch(Exception e){
                    	ScreenUtil.log("setclothes error:" + i);
                    }
               }
               // 加载金钱
               players[0].money = data.readInt();
               // Mirrors the save loop exactly, so each count goes back into the first food or
               // clothing entry carrying the same id.
               for(int itemIndex = 0; itemIndex < MoonBoxCanvas.items.length; ++itemIndex){
            	   // 加载恢复道具
                for(int i = 0; i < MoonBoxCanvas.eatInventory.length; ++i){
                    if(MoonBoxCanvas.eatInventory[i][0] == itemIndex){
                        MoonBoxCanvas.eatInventory[i][1] = data.readInt();
                        break;
                    }
                }
                // 加载衣服
                for(int i = 0; i < MoonBoxCanvas.clothInventory.length; ++i){
                    if(MoonBoxCanvas.clothInventory[i][0] == itemIndex){
                        MoonBoxCanvas.clothInventory[i][1] = data.readInt();
                        break;
                    }
	            }     
               }
               
               
               // 加载存档坐标
               int tileX = data.readInt();
               int tileY = data.readInt();
               // The saved tile is applied to the first player only.
               players[0].setTilePosition(tileX, tileY);
               
               for(int idx = 0; idx < GameData.locationIds.length; ++idx){
            	   // 加载地图加载的标志
                   events.mapLoadFlags[idx] = data.readInt();
               }
               
               for(int i = 0; i < events.eventStates.length; ++i){
            	   // 加载事件状态
                   int length;
                   // A zero length, written for a null state, leaves that slot's current array in
                   // place rather than clearing it.
                   if((length = data.readInt()) > 0){
                       events.eventStates[i] = null;
                       events.eventStates[i] = new int[length];
                       for(int k = 0; k < events.eventStates[i].length; ++k){
                          events.eventStates[i][k] = data.readInt();
                       }
                   }
               }
               
            }catch(Exception e){
               // A read failure stops the load where it is, so fields read before it keep their
               // new values and later ones keep their old ones.
               System.out.println("read error" + e.getMessage());
            }
          }
       }
    }
