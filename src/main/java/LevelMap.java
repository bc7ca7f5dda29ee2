/**
 * Loads a location's map layers and, for each event of the current map, records either a tile
 * value or a new moving sprite. The constructor loads the layers first, then passes over the
 * events twice: first to count sprites and store tile values, then to create the sprites. Both
 * passes read the shared event state table.
 */
public final class LevelMap
{
    public MapLayer[] layers;
    public int[] tileIndices;
    public MovingSprite[] sprites;

    public final void clear()
    {
	if (this.layers != null)
	{
	    for (int i = 0; i < this.layers.length; i++)
	    {
		if (this.layers[i] != null)
		{
		    this.layers[i] = null;
		}
	    }
	}

	if (this.sprites != null)
	{
	    for (int i = 0; i < this.sprites.length; i++)
	    {
		if (this.sprites[i] != null)
		{
		    this.sprites[i] = null;
		}
	    }
	}
    }

    public LevelMap(int mapIndex, EventController events, boolean showSprites)
    {
	loadMap(mapIndex);

	if (events.eventData != null)
	{
	    this.tileIndices = new int[events.eventData.length];
	    int visibleSpriteCount = 0;

	    for (int t = 0; t < events.eventData.length; t++)
	    {
		// With showSprites set, hidden events (state -1) are moved to state 0, and the change
		// stays in the shared table.
		if ((showSprites) && (events.eventStates[events.currentMapIndex][t] == -1))
		{
		    events.eventStates[events.currentMapIndex][t] = 0;
		}

		if (events.eventStates[events.currentMapIndex][t] > -1)
		{
		    // A value above 1000 marks a sprite; this pass only counts sprites so the array can be
		    // sized.
		    if (events.eventData[t][events.eventStates[events.currentMapIndex][t]][1] > 1000)
		    {
			visibleSpriteCount++;
		    }
		    else
		    {
			this.tileIndices[t] = events.eventData[t][events.eventStates[events.currentMapIndex][t]][1];
		    }
		}
	    }

	    FightGame.showSprites = true;
            
	    this.sprites = new MovingSprite[visibleSpriteCount];
	    int spriteIndex = 0;

	    for (int j = 0; j < events.eventData.length; j++)
	    {
		if (events.eventStates[events.currentMapIndex][j] > -1)
		{
		    if (events.eventData[j][events.eventStates[events.currentMapIndex][j]][1] > 1000)
		    {
			this.sprites[spriteIndex] = new MovingSprite();
			TextReader dirReader = new TextReader();
			dirReader.setText(events.eventTexts[j][0]);
			int moveFlag = dirReader.readIntUntil(",", true);
			int direction = 7;

			if (moveFlag < 0)
			{
			    direction = dirReader.readRestInt();
			}

			// The sprite kind is the value minus 1001. With mapw 20, cell 43 gives column 3 and
			// row 2, so x 48 and y 40, because odd columns are shifted 8 pixels down.
			this.sprites[spriteIndex].start(events.eventData[j][events.eventStates[events.currentMapIndex][j]][1] - 1001, 16 * (events.eventPositions[j] % FightGame.mapw), 16 * (events.eventPositions[j] / FightGame.mapw) + 8 * (events.eventPositions[j] % FightGame.mapw % 2), direction, 0);

			if (moveFlag > -1)
			{
			    this.sprites[spriteIndex].blocking = false;
			}

			// Sprite events store 1000 plus their slot in sprites, for example 1002 for the third
			// sprite.
			this.tileIndices[j] = 1000 + spriteIndex;
			spriteIndex++;
		    } else
		    {
			this.tileIndices[j] = events.eventData[j][events.eventStates[events.currentMapIndex][j]][1];
		    }
		}
	    }
	}
    }

    public final void loadMap(int locationId)
    {
	// Read errors are logged and swallowed, leaving layers at its earlier value or only partly
	// filled.
	try
	{
	    TextReader locationReader = new TextReader();
	    locationReader.clear();
	    locationReader.load(GameData.locationIds[locationId] + "/DM.txt");
            int layerCount = locationReader.readIntLine();
            this.layers = new MapLayer[layerCount];
	        
	    for (int i = 0; i < this.layers.length; i++)
	    {
		this.layers[i] = new MapLayer(locationReader.readLine());
	    }
	} catch (Exception e)
	{
	    ScreenUtil.log("read map:");
	    e.printStackTrace();
	}
    }
}
