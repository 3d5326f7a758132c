/*
 * Keeps a fixed pool of animated sprites as parallel arrays indexed by slot, so allocate must run
 * before any other call. addSprite fills slots in order while a level loads, and addEntry reuses
 * slots marked unused at run time. setFrame pulls an action header and a frame's attributes from
 * SpriteData, and advanceFrame steps through frames by tick count, looping or chaining animations.
 * Once per frame, paintAll advances, updates, checks visibility of and draws the used slots, and
 * clear drops every array.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class SpriteSet
{
	/**
	 * Each array holds one entry per slot, and the same index addresses the same sprite in every
	 * array.
	 */
	private byte[] _delay, _stepX, _stepY, _frameTick, _loopFrame, _anim, _addX, _addY, spriteType, layer, priority;
	private byte[] _bodyX, _bodyY, _bodyW, _bodyH, _hitX, _hitY, _hitWidth, _hitHeight, _imageIndex, _velocityX, _velocityY, _animId, _spriteId;
	private short[] _frameLimit, _frameIndex, _speed, sizeX, sizeY, packedPos, spriteTypeId;

	/**
	 * Both buffers are replaced by the arrays SpriteData returns; decodeHeader reads indexes 0 to
	 * 7 of its array, decodeBody 0 to 11.
	 */
	private byte[] header = new byte[6];
	private byte[] attributes = new byte[12]; 

	private int _posX[], _posY[];
	private boolean[] _mirrored, _repeating, _loopBack, _onScreen, _unused;
	protected short _frameData[][];
	/**
	 * addSprite writes to this slot, and addEntry starts its search for an unused slot here; both
	 * leave it one past the slot just filled.
	 */
	private int freeIndex;
	/**
	 * Start slot for paintAll when fullScan is false; kept from one pass to the next.
	 */
	private int scanStart;
	private boolean fullScan;
	
	public SpriteSet(boolean isFullScan)
	{
		fullScan = isFullScan;
		scanStart = 0;
	}
	public SpriteSet()
	{
		fullScan = false;
		scanStart = 0;		
	}

	/**
	 * Sizes every per-slot array to size and marks all slots unused; rows of _frameData stay null
	 * until a sprite is added.
	 */
	public void allocate(int size)
	{
		_delay = new byte[size];
		_stepX = new byte[size];
		_stepY = new byte[size];
		_frameTick = new byte[size];
		_loopFrame = new byte[size];
		_anim = new byte[size];
		_bodyX = new byte[size];
		_bodyY = new byte[size];
		_bodyW = new byte[size];
		_bodyH = new byte[size];
		_hitX = new byte[size];
		_hitY = new byte[size];
		_hitWidth = new byte[size];
		_hitHeight = new byte[size];
		_imageIndex = new byte[size];
		_velocityX = new byte[size];
		_velocityY = new byte[size];
		_animId = new byte[size];
		_addX = new byte[size];
		_addY = new byte[size];
		spriteType = new byte[size];
		_spriteId = new byte[size];
		layer= new byte[size];
		priority= new byte[size];
		
		_frameLimit = new short[size];
		_frameIndex = new short[size];
		_speed = new short[size];
		sizeX = new short[size];
		sizeY = new short[size];
		packedPos = new short[size];
		spriteTypeId = new short[size];
		
		_frameData = new short[size][];
		_posX = new int[size];
		_posY = new int[size];
		_mirrored = new boolean[size];
		_repeating = new boolean[size];
		_loopBack = new boolean[size];
		_onScreen = new boolean[size];
		_unused = new boolean[size];
		
		freeIndex = 0;
		for(int ix = 0; ix < spriteTypeId.length; ix++)
			_unused[ix] = true;
	}

	/**
	 * Fills slot freeIndex without checking whether it is free, then advances freeIndex, so
	 * consecutive calls fill slots 0, 1, 2 in turn. _onScreen is left false until updateVisibility
	 * runs.
	 */
	protected final void addSprite(byte spriteId, int x, int y, short spriteTypeId, byte spriteType, short spriteSpeed, short sizeX, short sizeY, byte addX, byte addY, byte animId, short[] frameDataSet, byte layer, byte priority)
	{
		_posX[freeIndex] = x;
		_posY[freeIndex] = y;	
		_mirrored[freeIndex] = true;

		this.spriteType[freeIndex] = spriteType;
		this._speed[freeIndex] = spriteSpeed;
		this.sizeX[freeIndex] = sizeX;
		this.sizeY[freeIndex] = sizeY;
		this._addX[freeIndex] = addX;		
		this._addY[freeIndex] = addY;
		this._spriteId[freeIndex] = spriteId;	
		this.spriteTypeId[freeIndex] = spriteTypeId;
		this._unused[freeIndex] = false;
		this._frameData[freeIndex] = frameDataSet;
		this.layer[freeIndex]= layer;
		this.priority[freeIndex]= priority;
		
		// Runs after _spriteId is stored, because decodeHeader and decodeBody look up data by that
		// id.
		setFrame(freeIndex,animId, 0);
		freeIndex++;
	}

	public final void setPosition(int index, int x,  int y)
	{
		_posX[index] = x ;
		_posY[index] = y;
	}	
	
	public final void setVelocity(int index, byte x, byte y)
	{
		_velocityX[index] = x;
		_velocityY[index] = y;
	}
	public final void setMirrored(int index, boolean mirrored)
	{
		_mirrored[index] = mirrored;
	}

	public final void setSpeed(int index, byte newSpeed)
	{
		_speed[index] = newSpeed;
	}
	public final void setOnScreen(int index, boolean onScreen)
	{
		_onScreen[index] = onScreen;		
	}
	public final void setUnused(int index, boolean unUsed)
	{
		_unused[index] = unUsed;		
	}

	/**
	 * The chained animation id and repeat flag hold only until the next setFrame, which reloads
	 * both from the header.
	 */
	public final void setNextAnim(int index, byte nextAnimId)
	{
		_repeating[index]=true;
		_anim[index] = nextAnimId;		
	}

	public final short[] getFrameData(int index)
	{
		return _frameData[index];
	}	

	public final byte getBodyX(int index)
	{
		// When mirrored, this returns -bodyX - bodyW cut to a byte. Example: bodyX 4,
		// bodyW 10 gives -14.
		return (_mirrored[index] ? (byte)(-(_bodyX[index]) - _bodyW[index]) : _bodyX[index]);
	}
	public final byte getBodyY(int index)
	{
		return _bodyY[index];
	}
	public final byte getBodyW(int index)
	{
		return _bodyW[index];
	}
	public final byte getBodyH(int index)
	{
		return _bodyH[index];
	}

	/**
	 * Mirrors like getBodyX: hitX -2 with hitWidth 8 gives 2 - 8 = -6.
	 */
	public final byte getHitX(int index)
	{
		return (_mirrored[index] ? (byte)(-(_hitX[index]) - _hitWidth[index]) : _hitX[index]);
	}
	public final byte getHitY(int index)
	{
		return _hitY[index];
	}
	public final byte getHitWidth(int index)
	{
		return _hitWidth[index];		
	}
	
	public final byte getHitHeight(int index)
	{
		return _hitHeight[index];		
	}	
	public final int getAnimId(int index)
	{
		return _animId[index];
	}
	
	public final int getImageIndex(int index)
	{
		return _imageIndex[index];
	}
	
	public final int getX(int index)
	{
		return _posX[index];
	}
	
	public final int getY(int index)
	{
		return _posY[index];
	}

	public final int getVelocityX(int index)
	{
		return _velocityX[index];
	}
	
	public final int getVelocityY(int index)
	{
		return _velocityY[index];
	}
	
	public final boolean isMirrored(int index)
	{
		return _mirrored[index];
	}

	public final boolean isRepeating(int index)
	{
		return _repeating[index];
	}

	public final byte getSpriteType(int index)
	{
		return spriteType[index];
	}	

	public final short getSpeed(int index)
	{
		return _speed[index];
	}	

	public final short getSpriteTypeId(int index)
	{
		return spriteTypeId[index];
	}

	public final byte getPriority(int index)
	{
		return priority[index];
	}

	public final boolean isUnused(int index)
	{
		return _unused[index];
	}	
	public final boolean isOnScreen(int index)
	{
		return _onScreen[index];
	}	

	public final byte getLayer(int index)
	{
		return layer[index];
	}	
	

	public final int getCapacity()
	{
		return spriteTypeId.length;
	}
	/**
	 * Adds one step of velocity per call; advanceFrame sets the velocity from the current frame's
	 * step values.
	 */
	public final void move(int index)
	{
		_posX[index] += _velocityX[index]; 
		_posY[index] += _velocityY[index];		
	}

	/**
	 * The frame and animation ids are stored first because both decode steps read them;
	 * decodeHeader also resets the tick to 1.
	 */
	public final void setFrame(int index, int animId, int id)
	{
		_frameIndex[index] = (short)id;
		_animId[index] = (byte)animId;
		decodeHeader(index);
		decodeBody(index);
	}

	private final void decodeHeader(int index)
	{
		header = SpriteData.getActionEntry(_spriteId[index], _animId[index]);

		// Joins two header bytes into a little-endian short; the mask stops a negative low byte
		// from sign-extending. Example: bytes 16 and 1 give 256 + 16 = 272, and bytes -1 and 0
		// give 255.
		packedPos[index] = (short)(header[1] << 8 | (header[0] & 0xff));
		_loopBack[index] = header[2] != 0;
		_loopFrame[index] = header[3];
		_anim[index] = header[4];
		_repeating[index] = header[5] != 0;
		_frameLimit[index] = header[7];
		_frameTick[index] = 1;		
	}

	private final void decodeBody(int index)
	{
		// Uses packedPos, so decodeHeader must have run for this slot first.
		attributes = SpriteData.getFrameEntry(_spriteId[index], _frameIndex[index], packedPos[index]);

		_imageIndex[index] = attributes[0];
		_delay[index] = attributes[1];
		_stepX[index] = attributes[2];
		_stepY[index] = attributes[3];
		_bodyX[index] = attributes[4];
		_bodyY[index] = attributes[5];
		_bodyW[index] = attributes[6];
		_bodyH[index] = attributes[7];
		_hitX[index] = attributes[8];
		_hitY[index] = attributes[9];
		_hitWidth[index] = attributes[10];
		_hitHeight[index] = attributes[11];
	}

	/**
	 * The tick counts up from 1 and the frame moves on once the tick reaches the delay. With delay
	 * 3: calls one and two raise the tick to 2 and 3, and call three advances the frame, so each
	 * frame lasts three calls; a delay of 0 or 1 advances on every call.
	 */
	public final void advanceFrame(int index)
	{
		if(_frameTick[index] >= _delay[index])
		{
			_frameIndex[index]++; 
			_frameTick[index] = 1; 
			// The loop check runs before decodeBody so that a frame index past the limit is
			// brought back before its attributes are read.
			updateLoop(index);   
			decodeBody(index);
		}
		else
		{
			_frameTick[index]++;
			updateLoop(index);
		}
		
		// A mirrored sprite walks the other way: stepX 3 gives velocity -3.
		_velocityX[index] = _mirrored[index] ? (byte)-_stepX[index] : _stepX[index];
		_velocityY[index] = _stepY[index];
	}
	
	/**
	 * Once the frame index reaches the limit, it jumps back to _loopFrame if _loopBack is set, or
	 * else steps back one so the last frame holds. Example: limit 5 and index 5 gives 4, or 2 with
	 * _loopFrame 2.
	 */
	private final void updateLoop(int index)
	{
		if(_repeating[index] )
		{
			if(_frameIndex[index] >= _frameLimit[index])
			{
				_frameIndex[index] = _loopBack[index] ? _loopFrame[index] : --_frameIndex[index];	
				// setFrame then starts animation _anim at frame 0 and reloads its header, so a
				// repeating animation chains into the next one.
				setFrame(index, _anim[index], 0); 
			}
		}
		else
		{
			if(_frameIndex[index] >= _frameLimit[index])
			{
				_frameIndex[index] = _loopBack[index] ? _loopFrame[index] : --_frameIndex[index];	
				_frameTick[index] = 1;
			}
		}		
	}

	public final void drawSprite(Graphics g, int index)
	{
		// The stored position is passed as it is, with no screen conversion done here.
		SpriteData.drawCharacter(g, _posX[index], _posY[index], _spriteId[index], _imageIndex[index], _mirrored[index]);
	}
	
	/**
	 * Hook that paintAll calls for each used slot it reaches, between advanceFrame and
	 * updateVisibility.
	 */
	public void update(int index)
	{}	

	/**
	 * _addX and _addY act as margins around the screen point, with strict bounds. Example: with
	 * addX 10, x -5 gives 5 > 0 and counts as inside, while x -10 gives 0 and does not. Either
	 * branch leaves _onScreen equal to this inside test.
	 */
	public final void updateVisibility( int index)
	{
	    short x, y;
	    x = TileMap.toScreenX(_posX[index]);
	    y = TileMap.toScreenY(_posY[index]);
	    if (_onScreen[index])
	    {
	        if((x + _addX[index]) <= 0 || (y + _addY[index]) <= 0 || (x - _addX[index]) >= TileMap.getViewWidth() || (y - _addY[index]) >= TileMap.getViewHeight()) {
	            _onScreen[index] = false;
	        }
	    }
	    else
	    {
	        if((x + _addX[index]) > 0 && (y + _addY[index]) > 0 && (x - _addX[index]) < TileMap.getViewWidth() && (y - _addY[index]) < TileMap.getViewHeight()) {
	            _onScreen[index] = true;
	        }
	        else
	        	_onScreen[index] = false;	        	
	    }
	}

	/**
	 * Searches upward from freeIndex for an unused slot. If none is found it retries once from
	 * slot 0, and if the search already began at 0 it returns without adding anything. Exceptions
	 * are printed and swallowed.
	 */
	public final void addEntry(int x, int y, short spriteTypeId, byte spriteType, byte spriteSpeed, boolean mirror, byte sizeX, byte sizeY, byte layer, byte priority)
	{
		try
		{
			int creatureIndex = 0;
			boolean foundFreeIndex = false;
	
			for(int i = freeIndex; i < this.spriteTypeId.length; i++)
			{
				if(_unused[i])
				{
					creatureIndex = i;
					foundFreeIndex = true;
					break;					
				}
			}
	
			//try again to find free creature slot by checking from index 0
			if(!foundFreeIndex)
			{
				//already searched from index 0: no free slot left
				if(freeIndex == 0)
					return;
				freeIndex = 0;
				// Recurses at most once, because freeIndex is now 0 and the second call cannot
				// reach this branch again.
				addEntry(x, y, spriteTypeId, spriteType, spriteSpeed, mirror, sizeX, sizeY, layer, priority);
				return;
			}

			// From the bytes returned: 0 and 1 are the visibility margins, 2 the sprite id and 3
			// the starting animation.
			byte[] dat = SpriteData.findType(spriteTypeId, spriteType);
			
			freeIndex = creatureIndex;
			_posX[creatureIndex] = x;
			_posY[creatureIndex] = y;
			this.spriteType[creatureIndex] = spriteType;
			_speed[creatureIndex] = spriteSpeed;
			this.sizeX[creatureIndex] = sizeX;
			this.sizeY[creatureIndex] = sizeY;
			_addX[creatureIndex] = dat[0];
			_addY[creatureIndex] = dat[1];
			_spriteId[creatureIndex] = dat[2];
			this.spriteTypeId[creatureIndex] = spriteTypeId;
			_unused[creatureIndex] = false;
			_mirrored[creatureIndex] = mirror;
			_onScreen[creatureIndex] = true;
			this.layer[creatureIndex]= layer;
			this.priority[creatureIndex]= priority;

	 		// Comes after _spriteId is stored at 412, which the decode steps read.
	 		setFrame(creatureIndex, dat[3], 0);				
			short[] frameData = SpriteData.getCurrentSequence();	
			_frameData[creatureIndex] = frameData;
			freeIndex++;
		}
		catch (Exception e)
		{
			System.out.println("ActiveSprite Err: "+e.toString()+" ,SpriteTypeId: "+spriteTypeId);
		}
	}
	
	public final void paintAll(Graphics g)
	{
		try
		{
			// Without fullScan the pass resumes from the window start that the previous pass
			// found.
			scanStart = fullScan ? 0 : scanStart;
			boolean scanStarted = false;
			
			for(int ix = scanStart; ix < spriteTypeId.length; ix++)
			{
				if(!_unused[ix])
				{
					advanceFrame(ix);
					update(ix);
					updateVisibility(ix);
		
					if(!scanStarted && _onScreen[ix])
					{
						// Opens the window four slots before the first on-screen sprite: slot 10
						// gives 6 and slot 2 gives 0.
						scanStart = (ix - 4 < 0) ? 0 : ix - 4;
						scanStarted = true;
					}

					// Once an on-screen slot has been seen, the first used slot that is off screen
					// ends the pass, and later slots are neither animated nor drawn. Unused slots
					// never end it.
					if(fullScan || _onScreen[ix] || !scanStarted)
					{
						if(_onScreen[ix])
						{
							drawSprite(g, ix);
						}
					}
					else
						break;
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("Paint Expection "+ex);
		}
	}	

	/**
	 * Every per-slot array is released, so allocate must run again before the set is used.
	 */
	public final void clear()
	{
		try
		{
			_delay = null;
			_stepX = null;
			_stepY = null;
			_frameTick = null;
			_loopFrame = null;
			_anim = null;
			_addX = null;
			_addY = null;
			spriteType = null;
			layer = null;
			priority = null;

			_bodyX = null;
			_bodyY = null;
			_bodyW = null;
			_bodyH = null;
			_hitX = null;
			_hitY = null;
			_hitWidth = null;
			_hitHeight = null;
			_imageIndex = null;
			_velocityX = null;
			_velocityY = null;
			_animId = null;
			_spriteId = null;
			
			_frameLimit = null;
			_frameIndex = null;
			_speed = null;
			sizeX = null;
			sizeY = null;
			packedPos = null;
			spriteTypeId = null;

			freeIndex = 0;;
	
			scanStart = 0;
			_posX  = null;
			_posY = null;
			_mirrored = null;
			_repeating = null;
			_loopBack = null;
			_onScreen = null;
			_unused  = null;

			// Requests collection, then blocks the calling thread for 500 ms; an interrupt is
			// swallowed by the empty catch.
			System.gc();
		    Thread.sleep(500);				
		}
		catch(Exception ex)
		{
		}
	}
}
