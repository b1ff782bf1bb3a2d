/*
 * Plays and draws frame-based animations from byte tables that GameView shares. An animation
 * record sits at frame × 4 in frameData: byte 0 holds flags (0x80 loops, 0x20 and 0x10 mark two
 * boxes), byte 1 the subframe count, byte 2 a box offset, then one index byte per subframe giving
 * its record offset in 4-byte words. Each subframe record holds flags, x and y offsets and a
 * region index, optionally a delay word and a box word. setFrame selects an animation, advance
 * steps it once per tick, drawFrame draws the current subframe, and updateCoords keeps cellCoords
 * in step.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public ImageBank imageBank = null;
    public byte[] regionTable = null;
    public byte[] frameData = null;
    public byte[] boneData = null;
    public byte[] animData = null;
    public int pendingTicks = 0;
    /**
     * Bit 2 mirrors horizontally and bit 1 flips vertically, matching the drawRegion transform
     * values.
     */
    public byte flipFlags;
    /**
     * Bit 1 finished, 2 and 4 animation boxes present, 0x10000 draw a mirrored copy, 0x40000,
     * 0x80000 and 0x100000 add motion offsets to the three boxes.
     */
    public int stateFlags;
    public int frameOffsetX;
    public int frameOffsetY;
    public int totalOffsetX;
    public int totalOffsetY;
    public int screenX;
    public int screenY;
    public int drawWidth;
    public int drawHeight;
    /**
     * Three boxes of left, top, right and bottom in 24.8 fixed point: slots 0-3 and 8-11 from the
     * animation, slots 4-7 from the subframe.
     */
    public int[] cellCoords = new int[12];
    public int dataPos;
    private int frameAddr;
    private byte tickCount;
    private int frameFlags;
    private int frameCount;
    private byte frameIndex;
    public int baseX;
    public int baseY;
    public int originX;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public byte anchor;
    public int renderFlags;
    public int moveFlags;
    public int startFrame;
    public int cycleCount;
    public byte loopMode;
    public int tickOffset;
    public int endFrame;
    public int priority;
    public int layer;

    public Sprite() {
        this.resetState(0);
        this.endFrame = this.startFrame = 0;
        this.posY = this.posX = this.tickOffset = 0;
        this.anchor = 4;
        this.init();
    }

    public void notifyCoords(int[] coords) {
    }

    public void resetState(int keepMask) {
        frameAddr = 0;
        tickCount = 1;
        dataPos = -1;
        pendingTicks = 0;
        flipFlags = 0;
        frameOffsetY = 0;
        frameOffsetX = 0;
        totalOffsetY = 0;
        totalOffsetX = 0;
        // keepMask picks which stateFlags bits survive: 0 clears them all, and 0xFFFF0000, as used
        // by init, keeps the high option bits.
        stateFlags &= keepMask;
        frameFlags = 0;
        frameCount = 0;
        frameIndex = 0;
    }

    public void release() {
        clearRefs();
        cellCoords = null;
    }

    public void clearRefs() {
        imageBank = null;
        regionTable = null;
        frameData = null;
        boneData = null;
        animData = null;
        resetState(0);
    }

    public void setData(int imageId, int regionId, int frameId, int boneId) {
        imageBank = GameView.getImageBank(imageId);
        regionTable = GameView.getRegionTable(regionId);
        frameData = GameView.getFrameData(frameId);
        // With boneId -1, boneData keeps whatever it held before.
        if (boneId != -1) {
            boneData = GameView.getBoneData(boneId);
        }
    }

    public int getFrameIndex() {
        // Recovers the animation number, since dataPos is frame × 4; it is -1 >> 2, also -1,
        // before any frame is set.
        return dataPos >> 2;
    }

    public static boolean isFinished(Sprite sprite) {
        return (sprite.stateFlags & 1) != 0;
    }

    /**
     * True on a subframe's last tick: the delay byte at record offset 4, the one advance counts
     * to.
     */
    public static boolean isFrameDone(Sprite sprite) {
        return getFrameDelay(sprite) == (sprite.tickCount);
    }

    public boolean isChained() {
        return (frameData[dataPos + 0] & 0x80) != 0;
    }

    public static int getFrameDelay(Sprite sprite) {
        // Returns 0 when the subframe has no delay word, while advance treats that case as a delay
        // of 1.
        return (sprite.frameFlags & 4) != 0 ? sprite.frameData[sprite.frameAddr + 4] & 0xFF : 0;
    }

    public void setSubFrame(int index) {
        // Out-of-range indexes are clamped: with 3 subframes, 5 becomes 2 and -1 becomes 0.
        if (index >= frameCount) {
            index = frameCount - 1;
        } else if (index < 0) {
            index = 0;
        }
        frameIndex = (byte) index;
        int base = dataPos + 3;
        // Records start after the index table; an index byte of 2 with 3 subframes puts the record
        // at dataPos + 3 + 3 + 8.
        frameAddr = base + frameCount + ((frameData[base + index] & 0xFF) << 2);
        frameFlags = frameData[frameAddr];
    }

    public void setFrame(int frame) {
        // Asking again for the current animation does not restart it unless it is non-looping and
        // has finished.
        if (dataPos == (frame << 2)) {
            if (!isChained() && isFinished(this)) {
                resetAnim();
            }
        } else {
            dataPos = frame << 2;
            frameCount = frameData[dataPos + 1] & 0xFF;
            resetAnim();
            if ((frameData[dataPos + 0] & 0x20) != 0) {
                stateFlags |= 2;
            } else {
                stateFlags &= ~2;
            }
            if ((frameData[dataPos + 0] & 0x10) != 0) {
                stateFlags |= 4;
            } else {
                stateFlags &= ~4;
            }
        }
        updateCoords();
    }

    // Fills cellCoords with three boxes (24.8 fixed point) read from the animation and frame data.
    public void updateCoords() {
        int boxAddr = 0;
        boolean hasBox = false;
        if (cellCoords != null && dataPos != -1) {
            for (int box = 0; box < 3; box++) {
                int coordIndex;
                int addX = 0;
                int addY = 0;
                if (box == 0) {
                    hasBox = (stateFlags & 2) != 0;
                    // Box 0 lies at the offset given by byte 2, counted in words from the start of
                    // the record area.
                    boxAddr = dataPos + ((frameData[dataPos + 2] & 0xFF) << 2) + 3 + frameCount;
                    coordIndex = 0;
                    if ((stateFlags & 0x40000) != 0) {
                        addX = totalOffsetX;
                        addY = totalOffsetY;
                    }
                } else if (box == 1) {
                    if (hasBox) {
                        // Box 1 directly follows box 0, or takes its place when box 0 is absent.
                        boxAddr += 4;
                    }
                    hasBox = (stateFlags & 4) != 0;
                    coordIndex = 8;
                    if ((stateFlags & 0x100000) != 0) {
                        addX = totalOffsetX;
                        addY = totalOffsetY;
                    }
                } else {
                    hasBox = (frameFlags & 8) != 0;
                    // The subframe box follows the 4-byte header and, when flag 4 is set, the
                    // delay word.
                    boxAddr = frameAddr + 4 + ((frameFlags & 4) != 0 ? 4 : 0);
                    coordIndex = 4;
                    if ((stateFlags & 0x80000) != 0) {
                        addX = frameOffsetX;
                        addY = frameOffsetY;
                    }
                }
                int left;
                int top;
                int width;
                int height;
                if (hasBox) {
                    int readPos = boxAddr;
                    left = frameData[readPos++] + addX;
                    top = frameData[readPos++] + addY;
                    width = frameData[readPos++] & 0xFF;
                    height = frameData[readPos] & 0xFF;
                } else {
                    height = 0;
                    width = 0;
                    top = 0;
                    left = 0;
                }
                // Shifts take lower precedence than addition, so the right edge is (left + width)
                // << 8; left -4 and width 10 give -1024 and 1536.
                cellCoords[coordIndex] = left << 8;
                cellCoords[coordIndex + 1] = top << 8;
                cellCoords[coordIndex + 2] = left + width << 8;
                cellCoords[coordIndex + 3] = top + height << 8;
                // A horizontal flip mirrors the box around x = 0: -1024..1536 becomes -1536..1024.
                if ((flipFlags & 2) != 0) {
                    int right = cellCoords[coordIndex + 2];
                    cellCoords[coordIndex + 2] = -cellCoords[coordIndex];
                    cellCoords[coordIndex] = -right;
                }
            }
            return;
        }
    }

    private void resetAnim() {
        setSubFrame(0);
        tickCount = 1;
        stateFlags &= ~1;
        frameOffsetY = 0;
        frameOffsetX = 0;
        totalOffsetY = 0;
        totalOffsetX = 0;
    }

    public void drawFrame(Graphics g, int x, int y) {
        // Hidden subframes draw nothing and leave screenX, screenY and the draw size unchanged.
        if ((frameFlags & 0x10) != 0) {
            return;
        }
        // Region values are stored halved: bytes 10, 20, 8, 8 give a 16×16 area at (20, 40) in the
        // image.
        int region = (frameData[frameAddr + 3] & 0xFF) << 2;
        int srcX = (regionTable[region + 0] & 0xFF) << 1;
        int srcY = (regionTable[region + 1] & 0xFF) << 1;
        int width = (regionTable[region + 2] & 0xFF) << 1;
        int height = (regionTable[region + 3] & 0xFF) << 1;
        int transform = 0;
        if ((frameFlags & 0x1) != 0) {
            transform |= 2;
        }
        if ((frameFlags & 0x2) != 0) {
            transform |= 1;
        }
        // The subframe's own mirror bits are combined with the sprite's flip by XOR, so two
        // horizontal mirrors cancel.
        transform ^= flipFlags;
        int drawX;
        // When flipped, the offset is measured leftwards from x: x 100, offset 4 and width 16 give
        // 80 instead of 104.
        if ((flipFlags & 2) != 0) {
            drawX = x - (frameData[frameAddr + 1] + width + frameOffsetX);
        } else {
            drawX = x + frameData[frameAddr + 1] + frameOffsetX;
        }
        int drawY;
        if ((flipFlags & 1) != 0) {
            drawY = y - (frameData[frameAddr + 2] + height + frameOffsetY);
        } else {
            drawY = y + frameData[frameAddr + 2] + frameOffsetY;
        }
        screenX = GameView.offsetX + drawX;
        screenY = GameView.offsetY + drawY;
        drawWidth = width;
        drawHeight = height;
        // screenX and screenY are the top-left corner.
        g.drawRegion(imageBank.image, srcX, srcY, drawWidth, drawHeight, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        // The copy is mirrored by toggling transform bit 2 and placed on the far side, so
        // drawWidth covers both halves.
        if ((stateFlags & 0x10000) != 0) {
            g.drawRegion(imageBank.image, srcX, srcY, drawWidth, drawHeight, transform ^ 2, screenX + ((flipFlags & 2) == 0 ? drawWidth : -drawWidth), screenY, Graphics.TOP | Graphics.LEFT);
            drawWidth <<= 1;
        }
    }

    public void drawPart(Graphics g, int x, int y, int anim, int frame, boolean useOffset, int flip) {
        int animAddr = anim << 2;
        // Finds any subframe of any animation directly, without touching this sprite's animation
        // state.
        int addr = animAddr + (3 + (frameData[animAddr + 1] & 0xFF) + ((frameData[animAddr + 3 + frame] & 0xFF) << 2));
        int partFlags = frameData[addr++] & 0xFF;
        int transform = 0;
        if ((partFlags & 1) != 0) {
            transform |= 2;
        }
        if ((partFlags & 2) != 0) {
            transform |= 1;
        }
        transform ^= flip;
        screenX = GameView.offsetX + x;
        screenY = GameView.offsetY + y;
        if (useOffset) {
            screenX += frameData[addr++];
            screenY += frameData[addr++];
        } else {
            // Skips the two offset bytes so addr still lands on the region index.
            addr += 2;
        }
        int region = (frameData[addr] & 0xFF) << 2;
        int srcX = (regionTable[region++] & 0xFF) << 1;
        int srcY = (regionTable[region++] & 0xFF) << 1;
        int width = (regionTable[region++] & 0xFF) << 1;
        int height = (regionTable[region] & 0xFF) << 1;
        g.drawRegion(imageBank.image, srcX, srcY, width, height, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    }

    public void advance() {
        // Subframes without a delay word last one tick.
        int delay = (frameFlags & 4) != 0 ? frameData[frameAddr + 4] & 0xFF : 1;
        tickCount++;
        if (tickCount > delay) {
            int step;
            int firstFrame = dataPos + 3 + frameCount;
            // The last index byte gives the final subframe's record; reaching it either ends or
            // loops the animation.
            if (frameAddr == (firstFrame + ((frameData[firstFrame - 1] & 0xFF) << 2))) {
                totalOffsetX = 0;
                totalOffsetY = 0;
                if ((frameData[dataPos + 0] & 0x80) == 0) {
                    stateFlags |= 1;
                    // A finished animation holds tickCount at the delay and keeps frameAddr on its
                    // final subframe.
                    tickCount = (byte) delay;
                    return;
                }
                // Looping restarts at the start of the record area.
                frameAddr = firstFrame;
                frameFlags = frameData[frameAddr];
                frameIndex = 0;
            } else {
                step = 1;
                if ((frameFlags & 4) != 0) {
                    ++step;
                }
                if ((frameFlags & 8) != 0) {
                    ++step;
                }
                // Records are 1 to 3 words long: with flags 4 and 8 both set the step is 12 bytes,
                // so subframes must be stored in play order.
                frameAddr += step << 2;
                frameFlags = frameData[frameAddr];
                ++frameIndex;
            }
            tickCount = 1;
            frameOffsetX = 0;
            frameOffsetY = 0;
            updateCoords();
        } else {
            // Per-tick motion from bytes 6 and 7 builds up in both offsets; the subframe offsets
            // reset on each step and the totals when the animation wraps or ends.
            if ((frameFlags & 4) != 0) {
                frameOffsetX += frameData[frameAddr + 6];
                frameOffsetY += frameData[frameAddr + 7];
                totalOffsetX += frameData[frameAddr + 6];
                totalOffsetY += frameData[frameAddr + 7];
            }
            // Boxes are rebuilt between steps only if some box follows the motion offsets.
            if ((stateFlags & 0x1C0000) != 0) {
                updateCoords();
            }
        }
    }

    public void init() {
        priority = 2;
        loopMode = 0;
        moveFlags = 0;
        velocityY = 0;
        velocityX = 0;
        cycleCount = 0;
        renderFlags = 0;
        renderFlags |= 1;
        anchor = 2;
        flipFlags = 0;
        resetState(0xFFFF0000);
    }

    public void destroy() {
        release();
    }

    public void clear() {
        clearRefs();
    }

    public void setMoveFlags(Sprite sprite, int clearMask, int setMask) {
        // Works on the sprite passed in rather than this one; a bit in both masks ends up set.
        sprite.moveFlags = (sprite.moveFlags & ~clearMask) | setMask;
    }

    public void toggleVisible() {
        renderFlags ^= 1;
    }

    public void selectFrame(int frame) {
        setFrame(frame);
    }

    public void setAnchorFlip(byte newAnchor, byte flip) {
        anchor = newAnchor;
        flipFlags = flip;
        updateCoords();
    }

    public void render(Graphics g) {
        if ((renderFlags & 1) != 0) {
            // posX and posY are 24.8 fixed point, so 0x1980 draws at pixel 25.
            drawFrame(g, posX >> 8, posY >> 8);
        }
        // Bits 2 and 4 of renderFlags freeze the animation while it is still drawn.
        if ((renderFlags & 6) == 0) {
            advance();
        }
    }

}
