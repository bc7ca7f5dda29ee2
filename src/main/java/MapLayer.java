/**
 * One animated layer of map tiles, parsed from a comma-separated line; draw paints one row of it
 * at a map cell and advances its animation. Frames switch by counting draw calls, not time. The
 * counters advance only when the bottom row is drawn, so each pass over the rows counts as one
 * tick.
 */
public final class MapLayer
{
    public int[][][] tiles;
    public int[] frameDurations;
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int frameCount;
    public int columnCount;
    public int rowCount;
    public int currentFrame = 0;
    public int frameTicks = 0;
    public boolean loaded = false;

    /**
     * The layer text is frameCount, columnCount and rowCount, then frameCount*columnCount*rowCount
     * tile values, then one duration per frame. Tiles are indexed [frame][column][row].
     */
    public MapLayer(String layerData)
    {
	TextReader reader = new TextReader();
	reader.clear();
	reader.setText(layerData);

	this.frameCount = reader.readIntUntil(",", true);
	this.columnCount = reader.readIntUntil(",", true);
	this.rowCount = reader.readIntUntil(",", true);
	this.tiles = new int[this.frameCount][this.columnCount][this.rowCount];

	for (int i = 0; i < this.frameCount; i++)
	{
	    for (int j = 0; j < this.columnCount; j++)
	    {
		for (int k = 0; k < this.rowCount; k++)
		{
		    this.tiles[i][j][k] = reader.readIntUntil(",", true);
		}
	    }
	}

	this.frameDurations = new int[this.frameCount];

	for (int i = 0; i < this.frameCount; i++)
	{
	    if (i == this.frameCount - 1)
	    {
		this.frameDurations[i] = reader.readIntUntil("", true);
	    }
	    else
	    {
		this.frameDurations[i] = reader.readIntUntil(",", true);
	    }
	}

	this.loaded = true;
    }

    public final int draw(int cell, int row)
    {
	int frameComplete = 0;

	if (this.loaded)
	{
	    // Rows count from the bottom: row 0 draws the last stored row.
	    int layerRow = this.rowCount - 1 - row;

	    for (int col = 0; col < this.columnCount; col++)
	    {
		if (layerRow <= this.rowCount && layerRow >= 0)
		{
		    if (cell % FightGame.mapw % 2 == 0)
		    {
			// A tile value v is 1-based into a sheet tileW tiles wide: with tileW 10, v 12 takes
			// the tile at (16, 16). Odd layer columns and odd map columns each add 8 pixels down,
			// less a fixed 8.
			ScreenUtil.drawImageClipped(FightGame.temp.image,
						    (cell % FightGame.mapw + col) * this.tileWidth - FightGame.scrX,
						    (cell / FightGame.mapw + layerRow) * this.tileHeight - FightGame.scrY + col % 2 * 8 + cell % FightGame.mapw % 2 * 8 - 8,
						    (this.tiles[this.currentFrame][col][layerRow] - 1) % FightGame.tileW * 16,
						    (this.tiles[this.currentFrame][col][layerRow] - 1) / FightGame.tileW * 16,
						    this.tileWidth,
						    this.tileHeight);
		    }
		 else
		    {
			ScreenUtil.drawImageClipped(FightGame.temp.image,
						    (cell % FightGame.mapw + col) * this.tileWidth - FightGame.scrX,
						    (cell / FightGame.mapw + layerRow) * this.tileHeight - FightGame.scrY + col % 2 * 8 + cell % FightGame.mapw % 2 * 8 - 8,
						    (this.tiles[this.currentFrame][col][layerRow] - 1) % FightGame.tileW * 16,
						    (this.tiles[this.currentFrame][col][layerRow] - 1) / FightGame.tileW * 16,
						    this.tileWidth,
						    this.tileHeight);
		    }
		}
	    }

	    // Only row 0 advances the animation. A frame with duration d stays for d+1 ticks, because
	    // the count must exceed d.
	    if (layerRow == this.rowCount - 1)
	    {
		this.frameTicks++;

		if (this.frameTicks > this.frameDurations[this.currentFrame])
		{
		    this.currentFrame++;
		    this.frameTicks = 0;

		    if (this.currentFrame > this.frameCount - 1)
		    {
			this.currentFrame = 0;
			// Returns 1 when the last frame wraps back to frame 0, marking one full loop.
			frameComplete = 1;
		    }
		}
	    }
	}

	return frameComplete;
    }
}
