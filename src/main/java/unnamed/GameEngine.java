/*
 * Implements the shared static core of a tile-and-sprite game on a MIDP Canvas. It has a 16-bit
 * stack bytecode interpreter for level scripts and a sprite table of short arrays that gets
 * per-tick triggers, AI, combat and animation. It also does dirty-tile redraw bookkeeping, keeps
 * an LRU image cache, and reads packed .bin resource sections. Each tick calls updateSprites with
 * the elapsed time; sprite timers fire triggers through runTrigger, which runs runScript on the
 * current script buffer, and scripts reach game-specific behaviour through game.handleOpcode. Many
 * helpers act on the current sprite in curSprite and curSpriteData, so code that switches sprite
 * saves and restores both. Collision, hiding and opcode handling come from the instance methods
 * getCollision, isSpriteHidden and handleOpcode, reached through the static game reference.
 */
package unnamed;

import emulator.BoidsMIDlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All fields are static, so there is one engine state no matter how many instances exist; an
 * instance matters only as the object held in game, through which getCollision, isSpriteHidden,
 * handleOpcode and levelUp are dispatched.
 */
public abstract class GameEngine extends Canvas implements Runnable, CommandListener {
    /**
     * Written by loadSprites, interpolated between the caller's start and end values as images
     * load, each update followed by a repaint request.
     */
    public static int loadProgress = 0;
    public static final String[] imagePaths = {"/txt.jpg", "/vel.jpg", "/txt.jpg", "/txt.jpg", "/inv.jpg", "/frame.jpg"};
    public static String[] texts = new String[0];
    public static String[] levelTexts = new String[0];
    /**
     * volatile, so a write from one thread is seen by other threads without locking.
     */
    public static volatile Thread thread = null;
    /**
     * Timestamp stamped into imageUsed whenever an image is loaded or used by the sprite update,
     * letting loadImageEvicting pick the least recently used image.
     */
    public static long clockMillis;
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameEngine game;
    public static final Random RANDOM = new Random();
    /**
     * Room shown on screen; sprites in other rooms are neither drawn nor counted as visible.
     */
    public static byte currentRoom;
    /**
     * Raw level bytes; readMapByte treats the first 9 bytes as a header and the rest as one tile
     * byte per map cell, row by row with mapTilesX cells per row.
     */
    public static byte[] levelData;
    public static int bgColor;
    public static int keyCode;
    /**
     * Direction read by the player AI (mode 1000): 0 left, 1 right, 2 up, 3 down, 4 to 7 up-left,
     * up-right, down-left and down-right; any other value, such as the initial -1, means no
     * movement.
     */
    public static volatile int lastKey = -1;
    /**
     * Set when the action key is pressed; the player AI clears it after one attack or use attempt.
     */
    public static boolean actionPressed;
    /**
     * Per-script-slot base offset added to every relative jump target and to the return address
     * saved by pushFrame; resetScript sets both entries to 0.
     */
    public static int[] frameBase = new int[2];
    public static boolean[] stackFlags = new boolean[2];
    public static int activeSlot = -1;
    /**
     * Index of the next byte to execute in scripts[scriptIndex]; runScript stops as soon as it
     * leaves 0 to length-1, so -1 means nothing is running.
     */
    public static int pc;
    /**
     * Two script buffers chosen by scriptIndex; resetScript replaces the whole array, emptying
     * both slots.
     */
    public static byte[][] scripts;
    public static byte scriptIndex;
    public static int pcLimit;
    /**
     * When true, runBytecodeAt returns without running anything.
     */
    public static boolean suspended;
    /**
     * Operand and call stack of 512 entries; stackTop is the index of the top entry, -1 when
     * empty.
     */
    public static short[] stack;
    public static int stackTop;
    /**
     * Stack index just above the three-entry header of the running call; opcodes 36 and 37 address
     * locals and arguments relative to it.
     */
    public static int callFrame;
    /**
     * 256 script variables of 16 bits; index 235 is kept equal to the sprite whose update or
     * trigger is running, so scripts can read which sprite they act for.
     */
    public static short[] variables;
    /**
     * 256 bytes holding 2048 one-bit flags, addressed by getBoolVariable and setBoolVariable.
     */
    public static byte[] boolVariables;
    /**
     * One saved interpreter context, written by enterSubroutine and restored by leaveSubroutine; a
     * second enterSubroutine before leaving overwrites it, so only one level is held.
     */
    public static byte[] savedScript;
    public static int savedPcLimit;
    public static int savedPc;
    public static short[] savedStack;
    public static int savedSp = -1;
    /**
     * Number of occupied entries in sprites; spawnSprite raises it and removeSprite lowers it.
     */
    public static int spriteCount = 0;
    /**
     * Sprite table; each entry is a short array copied from a template and null entries are free.
     * From the code here: slot 1 type, 2 room (-1 while carried), 3 and 4 centre x and y, 5 and 6
     * a target point, 8 step size, 9 and 10 width and height, 11 facing, 12 animation direction,
     * 13 animation index, 14 frame cursor, 15 frame timer, 16 frame (negative when mirrored), 17
     * and 18 health and its maximum, 19 action, 20 AI mode, 42 removal marker (-1 while alive).
     */
    public static short[][] sprites = new short[10][];
    /**
     * Count of entries in visibleSprites, the sprites drawn and collision-tested this frame, kept
     * in depth order by sortVisible.
     */
    public static byte visibleCount = 0;
    public static short[] visibleSprites = new short[0];
    /**
     * Sprites grouped by type (slot 1): groupTypes[n] is group n's type, 0 marking a free group,
     * and groupMembers[n] lists its sprite indices, so findSprites can skip whole groups of other
     * types.
     */
    public static short[] groupTypes = new short[5];
    public static short[][] groupMembers = new short[5][];
    /**
     * Animation frames indexed [animation][action][direction]; each innermost array holds byte
     * pairs, a frame number (negative for mirrored) and a duration that updateSprites multiplies
     * by 8.
     */
    public static byte[][][][] animData;
    /**
     * Per animation, four bytes per frame: source x and y in the strip image (read unsigned), then
     * width and height, which updateFrame copies into sprite slots 9 and 10.
     */
    public static byte[][] frameRects;
    /**
     * The sprite whose logic is running; tryMove, checkPlacement, updateAi, aiAttack and
     * damageSprite act on it through curSpriteData, so both fields must change together.
     */
    public static int curSprite;
    public static short[] curSpriteData;
    /**
     * Index of the player sprite, whose array is playerData; dying sprites also borrow the
     * player's animation index and timer period.
     */
    public static int playerSprite;
    public static short[] playerData;
    /**
     * Last result of the contact or range search in updateSprites, set just before the matching
     * trigger runs.
     */
    public static int[] hitList;
    /**
     * Copy of the player's x, y and facing taken at the start of each updateSprites pass, before
     * any sprite moves.
     */
    public static short[] spawnPoint = new short[3];
    /**
     * Position spawnSprite gives back to the player when the player template is spawned outside a
     * script.
     */
    public static int[] lastValidPos = new int[2];
    public static short tiledWidth;
    public static short tiledHeight;
    public static short viewWidth;
    public static short viewHeight;
    public static short viewRight;
    public static short viewBottom;
    public static short hudState;
    public static short bgMusicId;
    public static short enterSoundId;
    public static short musicId;
    public static int fullHeight;
    public static int scaleFactor;
    /**
     * Per-sprite redraw state: -1 for a fresh sprite, -2 after a full draw, -3 after a clipped
     * draw, otherwise the packed tile rectangle from markDirty; grown together with sprites.
     */
    public static int[] dirtyRects = new int[10];
    public static int dirtyCount = 0;
    /**
     * Sprites whose old area needs its tiles redrawn, the first dirtyCount entries being valid;
     * markDirty grows it by 10 when full.
     */
    public static int[] dirtyList = new int[0];
    public static Image[] tileImages;
    public static int tilesPerRow;
    public static byte[] tileFlags;
    /**
     * One-entry cache for readMapByte: the last header-adjusted index read and its unsigned value.
     */
    public static int cachedIndex = -1;
    public static int cachedValue = -1;
    public static int tileSize;
    /**
     * Eight (dx, dy) pairs, direction d at index 2d, filled in the static initializer.
     */
    public static short[] directionDelta;
    /**
     * Offset subtracted when drawing health bars and when checkPlacement tests whether a spot lies
     * inside the viewWidth by viewHeight view.
     */
    public static int cameraX;
    public static int cameraY;
    public static int tick;
    public static int menuIndex;
    public static int layoutX;
    public static int messageTimeout;
    /**
     * World position of the back buffer's top-left corner; subtracted from sprite coordinates to
     * draw and to test visibility.
     */
    public static int viewX;
    public static int viewY;
    public static Image mapImage;
    public static Image backBuffer;
    public static Graphics mainGraphics;
    public static Graphics drawGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Most images imageCache holds at once; loadImageEvicting frees old images to stay under it,
     * and loadSprites preloads only when the whole section fits.
     */
    public static int maxImages;
    /**
     * imageCache and imageUsed are indexed by animation number, which is also the entry number in
     * resource section 5.
     */
    public static Image[] imageCache;
    public static long[] imageUsed;
    public static int imageCount;
    public static int anchor;
    /**
     * Three pairs of (sprite index, milliseconds left); an index of 0 or below marks a free pair.
     */
    public static int[] healthBars;
    public static int healthBarCount;
    public static short mapTilesX;
    public static short mapTilesY;
    public static short mapOriginX;
    public static short mapOriginY;
    /**
     * Prototype sprite arrays; template number t of 256 or more copies spriteTemplates[t - 256].
     */
    public static short[][] spriteTemplates;
    public static int effectCount;
    /**
     * Floating number effects, four shorts per entry (value with flags, timer, x, y); addEffect
     * uses the first 15 entries.
     */
    public static short[] effectData;
    /**
     * Two cached (level, xp) pairs for xpForLevel, seeded in the static initializer.
     */
    public static int[] levelCache;
    public static int levelXp;
    public static int shownExp;
    public static int hudTimer;
    public static int scoreTimer;
    public static int shownScore;
    public static int scoreDigits;
    public static boolean gameOver;
    /**
     * Up to five message keys with per-entry timers; a slot counts as free when its id is -1 or
     * its timer has run out.
     */
    public static int[] messageIds;
    public static int[] messageTimers;
    public static int messageCount;
    public static boolean showHelp;
    public static int fontHeight;
    public static int lineHeight;
    /**
     * Rectangle remembered by setClipAndSave and narrowed against by intersectClip.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static boolean paused;
    public static boolean showDebug;
    /**
     * Offset table of the open section: entry i occupies bytes resourceOffsets[i] up to
     * resourceOffsets[i+1] of the file.
     */
    public static int[] resourceOffsets;
    public static InputStream resourceStream;
    /**
     * Number of bytes consumed from the open section stream; -1 when no section is open.
     */
    public static int resourceEnd;
    /**
     * Index into sectionNames of the open section, -1 after closeSection.
     */
    public static int resourceIndex;
    /**
     * Resource base names; openSection loads "/" + name + ".bin", and section 5 holds the images
     * loaded by loadImage.
     */
    public static final String[] sectionNames;
    /**
     * Mode passed to readSectionBytes; only 0 reads data, any other value yields empty arrays.
     */
    public static int resourceMode;
    public static int loadedResourceMode;
    /**
     * While set, requestRepaint neither repaints nor waits, and returns false.
     */
    public static volatile boolean repaintBlocked;

    static {
        // x/y offsets for the eight facing directions
        short[] deltas = new short[16];
        // Directions run clockwise from up with y growing downward: 0 (0,-1), 1 (1,-1), 2 (1,0), 3
        // (1,1), 4 (0,1), 5 (-1,1), 6 (-1,0), 7 (-1,-1); entries not set stay 0.
        deltas[1] = -1;
        deltas[2] = 1;
        deltas[3] = -1;
        deltas[4] = 1;
        deltas[6] = 1;
        deltas[7] = 1;
        deltas[9] = 1;
        deltas[10] = -1;
        deltas[11] = 1;
        deltas[12] = -1;
        deltas[14] = -1;
        deltas[15] = -1;
        directionDelta = deltas;
        tick = 0;
        menuIndex = 0;
        maxImages = 35;
        anchor = Graphics.TOP | Graphics.LEFT;
        healthBars = new int[6];
        healthBarCount = 0;
        effectData = new short[240];
        int[] cache = new int[4];
        // Seeds the cache with level 0 needing 8 and level 1 needing 16, the same values
        // xpForLevel computes.
        cache[1] = 8;
        cache[2] = 1;
        cache[3] = 16;
        levelCache = cache;
        levelXp = 0;
        shownExp = 0;
        scoreTimer = 0;
        shownScore = 0;
        scoreDigits = 0;
        messageIds = new int[5];
        messageTimers = new int[5];
        messageCount = 0;
        showHelp = false;
        fontHeight = 8;
        lineHeight = 11;
        paused = false;
        showDebug = false;
        resourceEnd = -1;
        sectionNames = new String[]{"ANIMATIONS", "ICON", "LEVEL", "PERSOBJS", "OBJECT", "SPRITE", "TILES", "TRIGGERS", "TEXT"};
        resourceMode = 0;
        loadedResourceMode = -1;
        repaintBlocked = false;
    }

    /**
     * Returns how many entries a section holds: the offset table's length minus one, because its
     * first element is the start of entry 0, not an entry. A section that is not already open is
     * opened only for the count and closed again; when the requested section is the open one it
     * stays open. Example: a 16-byte table holds four offsets and so three entries.
     */
    public static final int loadSectionCount(int section) {
        boolean opened = false;
        if (resourceStream == null || resourceEnd == -1 || section != resourceIndex) {
            closeSection();
            openSection(section);
            opened = true;
        }
        int count = resourceOffsets.length - 1;
        if (opened) {
            closeSection();
        }
        return count;
    }

    /**
     * Stores the MIDlet and display in the shared statics and takes game from BoidsMIDlet.game
     * rather than from this object.
     */
    public GameEngine(BoidsMIDlet midlet, Display display) {
        GameEngine.midlet = midlet;
        GameEngine.display = display;
        game = BoidsMIDlet.game;
    }

    /**
     * Pops the top entry; with an empty stack (stackTop -1) it throws instead of reading below
     * index 0.
     */
    public static final short popShort() throws Exception {
        if (stackTop < 0) {
            throw new Exception("Stack underflow");
        }
        return stack[stackTop--];
    }

    /**
     * Pushes the low 16 bits of value; stackTop 511 means the 512-entry stack is full.
     */
    public static final void pushShort(int value) throws Exception {
        if (stackTop >= 511) {
            throw new Exception("Stack overflow");
        }
        stack[++stackTop] = (short) value;
    }

    /**
     * Any non-zero bit pattern pops as true.
     */
    public static final boolean popBool() throws Exception {
        if (stackTop < 0) {
            throw new Exception("Stack underflow");
        }
        if ((stack[stackTop--] & 0xffff) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True is stored as 65535, all sixteen bits set (-1 as a short), so opcode 5's bitwise NOT
     * turns it into 0 and back.
     */
    public static final void pushBool(boolean value) throws Exception {
        pushShort(value ? 65535 : 0);
    }

    /**
     * Builds a call header of three entries: the absolute return address as high and low 16-bit
     * halves, then the caller's callFrame, after which callFrame points where the callee's locals
     * begin. Example: frameBase 0 and pc 70000 push 1, 4464 and the old callFrame.
     */
    public static final void pushFrame() throws Exception {
        // Addition binds tighter than >> and &, so both halves are taken from frameBase + pc.
        pushShort(frameBase[scriptIndex] + pc >> 16);
        pushShort(frameBase[scriptIndex] + pc & 0xffff);
        pushShort(callFrame);
        callFrame = stackTop + 1;
    }

    /**
     * Same header with both address halves 65535; the return opcode rebuilds that as 65535 +
     * (65535 << 16), which is -1 as an int, so returning from the outermost call sets pc to -1 and
     * ends runScript's loop.
     */
    public static final void pushEmptyFrame() throws Exception {
        pushShort(65535);
        pushShort(65535);
        pushShort(callFrame);
        callFrame = stackTop + 1;
    }

    /**
     * Receives opcode 25's kind and id bytes and the block length; the interpreter jumps past the
     * block body whatever this does, and being final and empty it does nothing here.
     */
    public final void handleBlock(int kind, int id, int length) {}

    /**
     * Called by opcode 24 with a signed operand byte and by opcodes of 100 and above with opcode
     * minus 100; the base version ignores it, and exceptions from an override propagate out of
     * runScript.
     */
    public void handleOpcode(int opcode) throws Exception {}

    /**
     * Reads the next script byte and advances pc; the value is signed, which relative jumps and
     * opcode 35 rely on for negative values.
     */
    public static final byte readByte() {
        return scripts[scriptIndex][pc++];
    }

    /**
     * Little-endian, first byte low: bytes 0x34, 0x12 give 0x1234.
     */
    public static final short readShort() {
        return (short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8));
    }

    /**
     * Four bytes, little-endian, used by the long jumps and calls.
     */
    public static final int readInt() {
        return (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24);
    }

    public static final void setPc(int pc) {
        GameEngine.pc = pc;
    }

    /**
     * Drops both script buffers and the stack and stops execution with pc -1; the two variable
     * arrays are kept unless clearVariables is set or either one is missing, so their values
     * survive a script reload.
     */
    public static final void resetScript(boolean suspend, boolean clearVariables) {
        scripts = new byte[2][0];
        pcLimit = Integer.MAX_VALUE;
        pc = -1;
        stack = new short[512];
        stackTop = -1;
        if (clearVariables || variables == null || boolVariables == null) {
            variables = new short[256];
            boolVariables = new byte[256];
        }
        suspended = suspend;
        frameBase[0] = frameBase[1] = 0;
        stackFlags[0] = stackFlags[1] = false;
        activeSlot = -1;
    }

    /**
     * Interprets the current buffer from start until pc leaves it. Binary operators pop the right
     * operand and update the left one in place at the new top, so results wrap to 16 bits and
     * comparisons are signed. Relative jumps add their operand to frameBase plus the pc just after
     * the operand. With newFrame an empty call header is pushed first, so the script's final
     * return lands on pc -1 and stops the loop. An exception from stack limits, bad indexes or
     * division by zero ends the run and reaches the caller.
     */
    public static final void runScript(int start, boolean newFrame) throws Exception {
        if (newFrame) {
            pushEmptyFrame();
        }
        setPc(start);
        // Leaving either end of the buffer is the only way out besides an exception; pcLimit is
        // not consulted.
        while (pc < scripts[scriptIndex].length && pc >= 0) {
            // Opcodes are read unsigned, so values 128 to 255 reach the default branch.
            int opcode = readByte() & 0xff;
            switch (opcode) {
                case 0:
                    {
                        short operand = popShort();
                        // Example: stack [5, 3] pops 3 and leaves [8].
                        stack[stackTop] += operand;
                        continue;
                    }
                case 1:
                    {
                        short operand = popShort();
                        stack[stackTop] -= operand;
                        continue;
                    }
                case 2:
                    {
                        short operand = popShort();
                        stack[stackTop] &= operand;
                        continue;
                    }
                case 3:
                    {
                        short operand = popShort();
                        stack[stackTop] |= operand;
                        continue;
                    }
                case 4:
                    {
                        short operand = popShort();
                        stack[stackTop] ^= operand;
                        continue;
                    }
                case 5:
                    stack[stackTop] = (short) ~stack[stackTop];
                    continue;
                // Comparisons leave 65535 for true and 0 for false; stack [2, 7] with opcode 10
                // (less than) leaves [65535] because 2 < 7.
                case 6:
                    {
                        short operand = popShort();
                        stack[stackTop] = (short) (stack[stackTop] == operand ? 65535 : 0);
                        continue;
                    }
                case 7:
                    {
                        short operand = popShort();
                        stack[stackTop] = (short) (stack[stackTop] >= operand ? 65535 : 0);
                        continue;
                    }
                case 8:
                    {
                        short operand = popShort();
                        stack[stackTop] = (short) (stack[stackTop] > operand ? 65535 : 0);
                        continue;
                    }
                case 9:
                    {
                        short operand = popShort();
                        stack[stackTop] = (short) (stack[stackTop] <= operand ? 65535 : 0);
                        continue;
                    }
                case 10:
                    {
                        short operand = popShort();
                        stack[stackTop] = (short) (stack[stackTop] < operand ? 65535 : 0);
                        continue;
                    }
                // Short jump with a signed byte offset from the pc after the operand. Example: the
                // opcode at 10 with operand -5 reads it at 11, pc becomes 12, and execution
                // continues at frameBase + 7.
                case 11:
                    setPc(readByte() + frameBase[scriptIndex] + pc);
                    continue;
                case 12:
                    setPc(readInt() + frameBase[scriptIndex] + pc);
                    continue;
                // The offset is read first, so pushFrame saves the address after the operand as
                // the return point and the jump is relative to that same address.
                case 13:
                case 14:
                    {
                        int offset = opcode == 13 ? readByte() : readInt();
                        pushFrame();
                        setPc(offset + frameBase[scriptIndex] + pc);
                        continue;
                    }
                // Return: anything above the header slot at callFrame-1 is taken as one return
                // value, popped before the header and pushed again afterwards. Opcode 39 also
                // discards argCount entries that the caller pushed below the header.
                case 15:
                case 39:
                    {
                        // Example: callFrame 5 with stackTop 5 means the header sits at 2 to 4 and
                        // one value above it counts as the result.
                        boolean hasResult = callFrame - 1 < stackTop;
                        short result = 0;
                        if (hasResult) {
                            result = popShort();
                        }
                        byte argCount = 0;
                        if (opcode == 39) {
                            argCount = readByte();
                        }
                        callFrame = popShort();
                        // Java evaluates the left pop first, so the low half, pushed last by
                        // pushFrame, is read before the high half.
                        setPc((popShort() & 0xffff) + ((popShort() & 0xffff) << 16));
                        stackTop -= argCount;
                        if (hasResult) {
                            pushShort(result);
                        }
                        continue;
                    }
                // Opcode 16 jumps when the popped value is non-zero and 17 when it is zero; the
                // offset byte is read before popping, so it is consumed either way.
                case 16:
                    {
                        byte offset = readByte();
                        if (popShort() != 0) {
                            setPc(frameBase[scriptIndex] + pc + offset);
                        }
                        continue;
                    }
                case 17:
                    {
                        byte offset = readByte();
                        if (popShort() == 0) {
                            setPc(frameBase[scriptIndex] + pc + offset);
                        }
                        continue;
                    }
                // 16-bit immediate; opcode 35 pushes a sign-extended byte instead.
                case 19:
                    pushShort(readShort());
                    continue;
                // Flag indexes are 16-bit, while plain variable indexes (opcodes 21 and 23) are
                // one unsigned byte, exactly covering the 256 variables.
                case 20:
                    pushBool(getBoolVariable(readShort()));
                    continue;
                case 21:
                    pushShort(getVariable(readByte() & 0xff));
                    continue;
                case 22:
                    setBoolVariable(readShort(), popBool());
                    continue;
                case 23:
                    setVariable(readByte() & 0xff, popShort());
                    continue;
                // Passes the signed operand byte, unlike the default branch, which passes opcode
                // minus 100.
                case 24:
                    game.handleOpcode(readByte());
                    continue;
                // Block layout: kind byte, id byte, 16-bit length, then length bytes of body.
                // blockStart is computed before the reads as pc plus the 4 header bytes, so
                // execution resumes right after the body. Example: the opcode at 99 with length 10
                // resumes at frameBase + 114.
                case 25:
                    {
                        int blockStart = frameBase[scriptIndex] + pc + 4;
                        short length;
                        game.handleBlock(readByte(), readByte(), length = readShort());
                        setPc(blockStart + length);
                        continue;
                    }
                // No-op.
                case 26:
                    continue;
                // Logical operators pop the right operand first and always pop both; there is no
                // short-circuit evaluation of operands.
                case 27:
                    {
                        boolean right = popBool();
                        pushBool(popBool() && right);
                        continue;
                    }
                case 28:
                    {
                        boolean right = popBool();
                        pushBool(popBool() || right);
                        continue;
                    }
                // Exclusive or of the two truth values.
                case 29:
                    {
                        boolean right = popBool();
                        boolean left = popBool();
                        pushBool(left && !right || !left && right);
                        continue;
                    }
                case 30:
                    pushBool(!popBool());
                    continue;
                // 32-bit offset versions of opcodes 16 and 17.
                case 31:
                    {
                        int offset = readInt();
                        if (popShort() != 0) {
                            setPc(frameBase[scriptIndex] + pc + offset);
                        }
                        continue;
                    }
                case 32:
                    {
                        int offset = readInt();
                        if (popShort() == 0) {
                            setPc(frameBase[scriptIndex] + pc + offset);
                        }
                        continue;
                    }
                case 33:
                    {
                        short operand = popShort();
                        stack[stackTop] *= operand;
                        continue;
                    }
                // Integer division truncating toward zero; a zero divisor throws
                // ArithmeticException out of runScript.
                case 34:
                    {
                        short operand = popShort();
                        stack[stackTop] /= operand;
                        continue;
                    }
                case 35:
                    pushShort(readByte());
                    continue;
                // Reads a slot at a signed offset from callFrame; offsets -1 to -3 are the header,
                // and -4 or less reach values pushed before the call.
                case 36:
                    pushShort(stack[callFrame + readByte()]);
                    continue;
                case 37:
                    stack[callFrame + readByte()] = popShort();
                    continue;
                // Adds a signed count to stackTop without writing anything, reserving or dropping
                // local slots.
                case 38:
                    stackTop += readByte();
                    continue;
                // Opcodes 18 and 40 to 99 are ignored; 100 and above go to handleOpcode.
                default:
                    if (opcode >= 100) {
                        game.handleOpcode(opcode - 100);
                    }
                    continue;
            }
        }
    }

    /**
     * Runs code from start as a nested script and then resumes the interrupted one.
     * enterSubroutine saves the current buffer, pc and stack, the nested run gets a fresh stack
     * and an empty frame, and leaveSubroutine restores everything in the finally block. The second
     * runScript continues the saved script at its saved pc; if nothing was running that pc is -1
     * and the loop does not start. If the nested run throws, the restore still happens but the
     * resume is skipped, and every exception is swallowed.
     */
    public static final void runBytecodeAt(byte[] code, int start) {
        try {
            if (suspended) {
                return;
            }
            enterSubroutine(code);
            try {
                runScript(start, true);
            } finally {
                leaveSubroutine();
            }
            runScript(pc, false);
        } catch (Exception e) {}
    }

    /**
     * The index splits into a byte (index >> 3) and a bit (index & 7). Example: index 13 is bit 5
     * of byte 1, mask 32. A negative or too large index causes an array error, rethrown as an
     * Exception naming the index.
     */
    public static final boolean getBoolVariable(int index) throws Exception {
        try {
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            if ((boolVariables[byteIndex] & mask) == mask) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw new Exception("getBoolVariable: Invalid bool variable index: " + index);
        }
    }

    /**
     * Sets or clears one bit with the same addressing as getBoolVariable, leaving the other seven
     * bits of the byte unchanged.
     */
    public static final void setBoolVariable(int index, boolean value) throws Exception {
        try {
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            if (value) {
                boolVariables[byteIndex] |= mask;
            } else {
                boolVariables[byteIndex] &= ~mask;
            }
            return;
        } catch (Exception e) {
            throw new Exception("setBoolVariable: Invalid bool variable index: " + index + ", value " + value + "(" + e + ")");
        }
    }

    /**
     * Index errors are rethrown as a plain Exception carrying the bad index.
     */
    public static final short getVariable(int index) throws Exception {
        try {
            return variables[index];
        } catch (Exception e) {
            throw new Exception("getVariable: Invalid variable index: " + index);
        }
    }

    /**
     * Stores only the low 16 bits of value.
     */
    public static final void setVariable(int index, int value) throws Exception {
        try {
            variables[index] = (short) value;
            return;
        } catch (Exception e) {
            throw new Exception("setVariable: Invalid variable index: " + index + ", value " + value);
        }
    }

    /**
     * Resets the interpreter (variables kept unless asked) and installs code in the current slot;
     * pc is left at -1, so runScript must be given a start address.
     */
    public static final void loadScript(byte[] code, boolean clearVariables) {
        resetScript(false, clearVariables);
        scripts[scriptIndex] = code;
    }

    /**
     * The saved stack array is kept by reference while loadScript allocates a new one, so the
     * interrupted script's stack contents survive the nested run untouched.
     */
    public static final void enterSubroutine(byte[] code) {
        savedScript = scripts[scriptIndex];
        savedPcLimit = pcLimit;
        savedPc = pc;
        savedStack = stack;
        savedSp = stackTop;
        loadScript(code, false);
    }

    /**
     * Reloading the saved buffer resets pc and allocates a new stack, so the saved pc, limit,
     * stack array and top are written back afterwards to give exactly the state enterSubroutine
     * captured.
     */
    public static final void leaveSubroutine() {
        loadScript(savedScript, false);
        scripts[scriptIndex] = savedScript;
        pcLimit = savedPcLimit;
        pc = savedPc;
        stack = savedStack;
        stackTop = savedSp;
    }

    /**
     * Returns its argument unchanged, so sprite coordinates are used directly as pixels.
     */
    public static final int coord(int value) {
        return value;
    }

    /**
     * Returns its argument unchanged; updateSprites applies it to reach slot 33.
     */
    public static final int range(int value) {
        return value;
    }

    /**
     * Returns the unsigned tile byte of map cell index (row * mapTilesX + column), or -1 outside
     * the data. Repeated reads of the same cell return the cached value without the bounds test.
     * Example: cell 0 reads levelData[9].
     */
    public static final int readMapByte(int index) {
        // map data starts after a 9-byte header
        index += 9;
        if (index == cachedIndex) {
            return cachedValue;
        }
        if (index >= 0 && index < levelData.length) {
            cachedIndex = index;
            return cachedValue = levelData[index] & 0xff;
        }
        // -1 makes drawTiles leave the cell undrawn.
        return -1;
    }

    /**
     * Draws one sprite into the back buffer centred on its x and y, offset by viewX and viewY,
     * after resetting the clip to the whole buffer. Only live sprites (slot 42 is -1) in the
     * current room with an animation are drawn, and a dying sprite uses the player's animation.
     * Afterwards dirtyRects holds -2 if the clip covered the whole sprite or -3 if not, which lets
     * markDirty record the sprite again. Exceptions are swallowed and leave dirtyRects unchanged.
     */
    public static final void drawSprite(int index) {
        short[] sprite = sprites[index];
        Graphics graphics = drawGraphics;
        setClipAndSave(graphics, 0, 0, bufferWidth, bufferHeight);
        if (sprite != null && sprite[42] == -1) {
            if (sprite[13] != -1) {
                try {
                    if (sprite[2] != currentRoom) {
                        return;
                    }
                    short anim = sprite[20] != 1001 ? sprite[13] : playerData[13];
                    int frame = sprite[16];
                    // A negative frame f stands for frame -f-1 drawn mirrored: -1 is frame 0
                    // mirrored, -3 is frame 2 mirrored.
                    boolean mirrored = frame < 0;
                    if (mirrored) {
                        frame = -frame - 1;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    // The image is loaded on demand, evicting an older one when the cache is full;
                    // if it still cannot be produced, nothing is drawn.
                    Image image = imageCache[anim];
                    if (image == null) {
                        loadImageEvicting(anim);
                        image = imageCache[anim];
                        if (image == null) {
                            return;
                        }
                    }
                    // Source x and y come from frameRects, while width and height come from the
                    // sprite, which updateFrame copied from the same frame's rectangle.
                    int srcX = frameRects[anim][frame << 2] & 0xff;
                    int srcY = frameRects[anim][(frame << 2) + 1] & 0xff;
                    int width = coord(sprite[9]);
                    int height = coord(sprite[10]);
                    graphics.drawRegion(image, srcX, srcY, width, height, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, coord(sprite[3]) - viewX - (width >> 1),
                            coord(sprite[4]) - viewY - (height >> 1), anchor);
                    dirtyRects[index] = graphics.getClipWidth() >= width && graphics.getClipHeight() >= height ? -2 : -3;
                } catch (Exception e) {}
            } else {
                // A sprite without animation counts as drawn, so markDirty will accept it.
                dirtyRects[index] = -2;
            }
            return;
        }
    }

    /**
     * Records the tile-aligned area a sprite covered so its tiles can be redrawn. It acts only
     * after a draw (dirtyRects -2 or -3), and the packed value is non-negative for tile positions
     * below 128, so further calls are ignored until drawSprite runs again. Example with 8-pixel
     * tiles, centre (20, 30), size 10 by 12: left 15, top 24; width rounds to 16 and grows to 24
     * because 15 is not aligned, height stays 16, giving tile (1, 3) and size 3 by 2.
     */
    public static final void markDirty(int index, int x, int y, int width, int height) {
        if (dirtyRects[index] <= -2) {
            int tileMask = tileSize - 1;
            int left = x - (width >> 1);
            int top = y - (height >> 1);
            int alignedWidth = alignToTile(width + tileMask);
            int alignedHeight = alignToTile(height + tileMask);
            int alignedLeft = alignToTile(left);
            int alignedTop = alignToTile(top);
            if (left > alignedLeft) {
                alignedWidth += tileSize;
            }
            if (top > alignedTop) {
                alignedHeight += tileSize;
            }
            // packed tile rectangle: left, top, width, height (one byte each)
            dirtyRects[index] = (((byte) tileFromPixel(alignedLeft) & 0xff) << 24) + (((byte) tileFromPixel(alignedTop) & 0xff) << 16)
                    + (((byte) tileFromPixel(alignedWidth) & 0xff) << 8) + ((byte) tileFromPixel(alignedHeight) & 0xff);
            // Grows the list by 10 entries at a time.
            if (dirtyList.length <= dirtyCount) {
                dirtyList = (int[]) resizeArray(dirtyList, dirtyCount + 10);
            }
            dirtyList[dirtyCount++] = index;
        }
    }

    /**
     * Redraws a block of map tiles at buffer position (x, y), clipped to the map's right and
     * bottom edges, skipping negative columns and cells. Each tile byte selects a strip image
     * (tile / tilesPerRow) and a column in it; strips are one tile high. Example: with 16 tiles
     * per strip, tile 37 comes from image 2 at source x 40. Every visible animated sprite
     * overlapping the block is then marked so it is drawn again over the new tiles.
     */
    public static final void drawTiles(Graphics graphics, int col, int row, int cols, int rows, int x, int y) {
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        if (col + cols > mapTilesX) {
            cols = mapTilesX - col;
        }
        if (row + rows > mapTilesY) {
            rows = mapTilesY - row;
        }
        for (int r = row; r < row + rows; r++) {
            int cell = mapTilesX * r + col;
            int drawY = y + pixelFromTile(r - row);
            int drawX = x;
            int c = col;
            while (c < col + cols) {
                if (c > -1 && cell >= 0) {
                    int tile = readMapByte(cell);
                    int imageIndex = tile / tilesPerRow;
                    int srcX = pixelFromTile(tile % tilesPerRow);
                    if (tile >= 0) {
                        graphics.drawRegion(tileImages[imageIndex], srcX, 0, tileSize, tileSize, 0, drawX, drawY, anchor);
                    }
                }
                c++;
                drawX += tileSize;
                cell++;
            }
        }
        for (int n = 0; n < visibleCount; n++) {
            short[] sprite = sprites[visibleSprites[n]];
            // The block's world rectangle is its buffer position plus viewX and viewY.
            if (sprite[13] != -1
                    && rectsOverlap(viewX + x, viewY + y, cols * tileSize, rows * tileSize, sprite[3] - (sprite[9] >> 1), sprite[4] - (sprite[10] >> 1), sprite[9], sprite[10])) {
                markDirty(visibleSprites[n], sprite[3], sprite[4], sprite[9], sprite[10]);
            }
        }
    }

    /**
     * Advances every sprite by delta for one tick. Each sprite that is neither hidden nor removed
     * runs its timed triggers and AI, contact and range checks, and animation; if it was on screen
     * and its look or position changed, its old area is marked dirty. The visible list is then
     * rebuilt from the sprites that were on screen when their update began and sorted by depth.
     * Any exception ends the whole pass silently, leaving the visible list as it was.
     */
    public static final void updateSprites(int delta) {
        try {
            spawnPoint[0] = playerData[3];
            spawnPoint[1] = playerData[4];
            spawnPoint[2] = playerData[11];
            short[] visible = new short[spriteCount];
            byte visibleTotal = 0;
            int length = sprites.length;
            curSprite = 0;
            while (curSprite < length) {
                int index;
                curSpriteData = sprites[index = curSprite];
                if (!game.isSpriteHidden(index)) {
                    // Scripts run for this sprite see its index in variable 235.
                    variables[235] = (short) index;
                    // Sprites marked for removal are removed here and skip the rest of the update.
                    if (!checkSpriteRemoved(index)) {
                        short[] sprite = curSpriteData;
                        // The test uses the position before this tick's movement, matching the old
                        // area later marked dirty.
                        boolean onScreen = sprite[2] == currentRoom && coord(sprite[3] + (sprite[9] >> 1)) > viewX && coord(sprite[3] - (sprite[9] >> 1)) < viewX + bufferWidth
                                && coord(sprite[4] + (sprite[10] >> 1)) > viewY && coord(sprite[4] - (sprite[10] >> 1)) < viewY + bufferHeight;
                        if (onScreen) {
                            visible[visibleTotal++] = (short) index;
                        }
                        // Snapshot of everything that affects drawing, compared at the end to
                        // decide whether the old area needs redrawing.
                        short oldRoom = sprite[2];
                        short oldX = sprite[3];
                        short oldY = sprite[4];
                        short oldWidth = sprite[9];
                        short oldHeight = sprite[10];
                        short oldFrame = sprite[16];
                        short oldAnim = sprite[20] != 1001 ? sprite[13] : playerData[13];
                        // Slot 26 is a countdown refilled by period slot 25; each time it is below
                        // zero the tick trigger (slot 24) and AI run once, at most 3 times per
                        // update. Example: period 100, countdown 20, delta 250: -230, then -130,
                        // -30 and 70 after three steps.
                        if (sprite[24] != -1 || sprite[20] != -1) {
                            // A countdown still negative from a capped update is not reduced
                            // again.
                            if (sprite[26] >= 0) {
                                sprite[26] -= delta;
                            }
                            int steps = 3;
                            while (sprite[26] < 0 && steps-- > 0) {
                                if (sprite[24] != -1) {
                                    runTrigger(index, 24, false);
                                }
                                if (sprite[20] != -1) {
                                    updateAi(index, delta);
                                    // Trigger 38 runs when the AI step leaves the sprite exactly
                                    // on its target point (slots 5 and 6).
                                    if (sprite[38] != -1 && sprite[3] == sprite[5] && sprite[4] == sprite[6]) {
                                        runTrigger(index, 38, false);
                                    }
                                }
                                sprite[26] += sprite[25];
                                if (sprite[1] != 1 && sprite[1] != 3 || (game.getCollision(sprite[3], sprite[4]) & ~0x80) != 1 || sprite[17] <= 0
                                        || sprite[20] == 1001) {
                                    continue;
                                }
                                if (sprite[17] <= 0) {
                                    sprite[20] = 1001;
                                    sprite[15] = 0;
                                    sprite[16] = 0;
                                    sprite[14] = -1;
                                    sprite[25] = playerData[25];
                                    sprite[6] = (short) (sprite[4] + sprite[10]);
                                    sprite[7] = sprite[10];
                                    sprite[5] = (short) playerSprite;
                                }
                            }
                        }
                        // Dying sprites (mode 1001) skip the timer, contact and range checks.
                        if (sprite[20] != 1001) {
                            // runTrigger is told to clear slot 36, so this timer fires once.
                            if (sprite[36] != -1) {
                                sprite[37] -= delta;
                                if (sprite[37] < 0) {
                                    runTrigger(index, 36, true);
                                }
                            }
                            // Contact check: sprites of type slot 28 touching a box one pixel
                            // larger on each side. While something touches, countdown slot 30
                            // refires trigger 27 every slot-29 period; with no contact it resets
                            // to 0, so the next contact fires as soon as delta is positive.
                            // Sprites with attack mode slot 48 and slot 33 equal to 1 also attack
                            // here.
                            if (sprite[27] != -1 || sprite[33] == 1 && sprite[48] != -1) {
                                short room = sprite[2];
                                int width = sprite[9] + 2;
                                int height = sprite[10] + 2;
                                int left = sprite[3] - (width >> 1);
                                int top = sprite[4] - (height >> 1);
                                hitList = findSprites(room, left, top, left + width, top + height, sprite[28], false, -1, -1, true);
                                if (hitList.length > 0) {
                                    sprite[30] -= delta;
                                    if (sprite[30] < 0) {
                                        if (sprite[48] != -1) {
                                            aiAttack(index, delta);
                                        }
                                        runTrigger(index, 27, false);
                                        sprite[30] += sprite[29];
                                    }
                                } else {
                                    sprite[30] = 0;
                                }
                            }
                            // Range check against sprites of type slot 32, with countdown slot 35
                            // refilled by slot 34 and trigger 31; sprites with an attack mode and
                            // slot 33 other than 1 attack here.
                            if (sprite[31] != -1 || sprite[33] != 1 && sprite[48] != -1) {
                                int left = sprite[3] - (sprite[9] >> 1);
                                int top = sprite[4] - (sprite[10] >> 1);
                                // Negative reach means a square of -reach tiles centred on the
                                // sprite; zero or positive reach makes a square of reach tiles
                                // plus 2 pixels pushed ahead of the facing.
                                int reach = range(sprite[33]);
                                int size;
                                // Example: reach -3 gives a 24-pixel square whose left edge moves
                                // out by 12 minus half the sprite width.
                                if (reach < 0) {
                                    size = pixelFromTile(-reach);
                                    int half = size >> 1;
                                    left -= half - (sprite[9] >> 1);
                                    top -= half - (sprite[10] >> 1);
                                } else {
                                    int halfReach = pixelFromTile(reach >> 1);
                                    size = pixelFromTile(reach) + 2;
                                    // Example: reach 4 gives halfReach 16, size 34 and extra 26,
                                    // so facing up moves the box 16 left and 26 up; facing 3 falls
                                    // to the default and keeps the sprite's top-left corner.
                                    int extra = size - tileSize;
                                    switch (sprite[11]) {
                                        case 0:
                                            left -= halfReach;
                                            top -= extra;
                                            break;
                                        case 1:
                                            top -= extra;
                                            break;
                                        case 2:
                                            top -= halfReach;
                                            break;
                                        case 4:
                                            left -= halfReach;
                                            break;
                                        case 5:
                                            left -= extra;
                                            break;
                                        case 6:
                                            left -= extra;
                                            top -= halfReach;
                                            break;
                                        case 7:
                                            left -= extra;
                                            top -= extra;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                short targetType = sprite[32];
                                // The box starts one pixel above and left of the computed corner.
                                hitList = findSprites(sprite[2], left - 1, top - 1, left + size, top + size, targetType, false, -1, -1, true);
                                if (hitList.length > 0) {
                                    sprite[35] -= delta;
                                    if (sprite[35] < 0) {
                                        if (sprite[48] != -1) {
                                            aiAttack(index, delta);
                                        }
                                        runTrigger(index, 31, false);
                                        sprite[35] += sprite[34];
                                    }
                                } else {
                                    sprite[35] = 0;
                                }
                            }
                        }
                        // Animation step. Slot 15 counts down by delta; a value above 10000 marks
                        // a frame just set by setAnimProperty, and the first update only strips
                        // the 10000 so that frame keeps its full time.
                        if (sprite[13] != -1) {
                            boolean advance = true;
                            if (sprite[15] > 10000) {
                                sprite[15] -= 10000;
                                advance = false;
                            }
                            if (advance) {
                                sprite[15] -= delta;
                                if (sprite[15] < 0) {
                                    try {
                                        short direction = sprite[12];
                                        short anim;
                                        short action;
                                        if (sprite[20] != 1001) {
                                            anim = sprite[13];
                                            action = sprite[19];
                                        } else {
                                            anim = playerData[13];
                                            action = 3;
                                        }
                                        // The image is loaded before advancing; when already
                                        // cached its last-use time is refreshed, the player's with
                                        // the wall clock instead of clockMillis.
                                        if (imageCache[anim] == null) {
                                            loadImageEvicting(anim);
                                        } else {
                                            imageUsed[anim] = clockMillis;
                                            if (index == playerSprite) {
                                                imageUsed[anim] = System.currentTimeMillis();
                                            }
                                        }
                                        // Missing actions or directions leave the frame unchanged
                                        // without error.
                                        byte[][][] actions = animData[anim];
                                        if (actions.length > action && actions[action].length > direction) {
                                            byte[] frames = actions[action][direction];
                                            if (frames.length > 0) {
                                                boolean searching = true;
                                                while (searching) {
                                                    // The cursor counts frame pairs, so it wraps once
                                                    // cursor * 2 reaches the array length. Example: with
                                                    // 3 frames (6 bytes), cursor 2 is the last frame and
                                                    // 3 wraps to 0.
                                                    if (++sprite[14] << 1 >= frames.length) {
                                                        sprite[14] = 0;
                                                        // On each wrap: trigger 39 runs, a dying sprite gets
                                                        // playerSprite in slot 42 so its removal is credited
                                                        // to the player, and a pending value in slot 47 is
                                                        // applied once, 1000 or above as a new AI mode and
                                                        // below as a new action.
                                                        if (sprite[39] != -1) {
                                                            runTrigger(index, 39, false);
                                                        }
                                                        if (sprite[20] == 1001) {
                                                            sprite[42] = (short) playerSprite;
                                                        }
                                                        if (sprite[47] != -1) {
                                                            if (sprite[47] >= 1000) {
                                                                sprite[20] = sprite[47];
                                                            } else {
                                                                setAnimProperty(index, 19, sprite[47]);
                                                            }
                                                            sprite[47] = -1;
                                                        }
                                                    }
                                                    int frameOffset = sprite[14] << 1;
                                                    // updateFrame returns false while the image is
                                                    // missing, so the loop moves to the next frame; the
                                                    // timer is set only once a frame can be drawn.
                                                    searching = !updateFrame(index);
                                                    if (!searching) {
                                                        // Frame time is the duration byte times 8; byte 25
                                                        // gives 200.
                                                        sprite[15] = (short) ((frames[frameOffset + 1] & 0xff) << 3);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                        }
                        // Only sprites that were on screen and already had an animation (oldAnim
                        // not -1) mark their old area.
                        if (onScreen && (oldRoom != sprite[2] || oldX != sprite[3] || oldY != sprite[4] || oldWidth != sprite[9] || oldHeight != sprite[10]
                                || oldFrame != sprite[16] || oldAnim != (sprite[20] != 1001 ? sprite[13] : playerData[13])) && oldAnim != -1) {
                            markDirty(index, oldX, oldY, oldWidth, oldHeight);
                        }
                    }
                }
                curSprite++;
            }
            // visible has spriteCount slots; the stored list keeps only the visibleTotal filled
            // ones.
            if (visibleCount != visibleTotal) {
                visibleCount = visibleTotal;
                visibleSprites = (short[]) resizeArray(visible, visibleTotal);
            } else {
                // With an unchanged count the existing array is overwritten in place.
                System.arraycopy(visible, 0, visibleSprites, 0, visibleCount);
            }
            sortVisible();
            return;
        } catch (Exception e) {}
    }

    /**
     * Finishes removing a sprite whose slot 42 holds a marker, the killer's index or 1000. It
     * leaves the inventory, its death trigger 41 runs, and type 4 announces itself. The trigger
     * may clear slot 42, so the mark is tested again before removal. When the killer is the player
     * and the sprite is not, the sprite's slot 46 is added to the score and player slot 54 is
     * incremented. Returns true only when the sprite was removed.
     */
    public static final boolean checkSpriteRemoved(int index) {
        if (index < 0) {
            return false;
        }
        short[] sprite = sprites[index];
        if (sprite == null) {
            return false;
        }
        if (sprite[42] != -1) {
            dropItem(index, true);
            if (sprite[41] != -1) {
                runTrigger(index, 41, false);
            }
            if (sprite[1] == 4) {
                queueMessage(index);
            }
            if (sprite[42] != -1) {
                if (index != playerSprite && sprite[42] == playerSprite) {
                    addScore(sprite[46]);
                    playerData[54]++;
                    queueMessage(-2);
                }
                markDirty(index, sprite[3], sprite[4], sprite[9], sprite[10]);
                removeSprite(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a sprite's current frame into slots 16, 9 and 10, using action 3 of the player's
     * animation for dying sprites. A cursor of 0 or below, such as the -1 left by a reset, reads
     * the first frame. Returns true only when the frame was set and its image is cached; a missing
     * action or direction returns false without touching the sprite.
     */
    public static final boolean updateFrame(int index) {
        short[] sprite = sprites[index];
        if (sprite[13] == -1) {
            return false;
        }
        short direction = sprite[12];
        short action;
        short anim;
        if (sprite[20] == 1001) {
            action = 3;
            anim = playerData[13];
        } else {
            action = sprite[19];
            anim = sprite[13];
        }
        if (anim != -1 && animData[anim].length > action) {
            byte[][] directions = animData[anim][action];
            if (direction >= directions.length) {
                return false;
            }
            byte[] frames = directions[direction];
            int offset = sprite[14] <= 0 ? 0 : sprite[14] << 1;
            // A mirrored frame looks up the rectangle of frame -f-1 while slot 16 keeps the signed
            // value for drawSprite.
            int frame = frames[offset] < 0 ? -frames[offset] - 1 : frames[offset];
            sprite[16] = frames[offset];
            sprite[9] = frameRects[anim][(frame << 2) + 2];
            sprite[10] = frameRects[anim][(frame << 2) + 3];
            if (imageCache != null && imageCache[anim] != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Changes animation slot 12, 13 or 19 and restarts the animation at cursor 0; writing the same
     * value does nothing. When the image is ready the frame timer gets the first frame's time plus
     * 10000, the marker that lets updateSprites keep the full time on its first pass; otherwise
     * the timer is 0 so the next update advances at once.
     */
    public static final void setAnimProperty(int index, int slot, int value) {
        if (sprites[index][slot] != value) {
            short[] sprite = sprites[index];
            sprite[14] = 0;
            sprite[slot] = (short) value;
            // An unset direction (-1) becomes 0 before frames are looked up.
            if (sprite[12] == -1) {
                sprite[12] = 0;
            }
            if (sprite[13] != -1) {
                // After a new animation the facing is applied again: clearing slot 11 defeats
                // setDirection's same-value check, so it picks a direction the new animation
                // supports.
                if (slot == 13 && sprite[12] != sprite[11]) {
                    short facing = sprite[11];
                    sprite[11] = -1;
                    setDirection(index, facing);
                }
                try {
                    short direction = sprite[12];
                    byte[][] directions = animData[sprite[13]][sprite[19]];
                    if (direction < 0 || direction > directions.length) {
                        direction = 0;
                    }
                    byte[] frames = directions[direction];
                    if (updateFrame(index)) {
                        sprite[15] = (short) (((frames[1] & 0xff) << 3) + 10000);
                    } else {
                        sprite[15] = 0;
                    }
                } catch (Exception e) {
                    // Any lookup failure just zeroes the timer.
                    sprite[15] = 0;
                }
            }
        }
    }

    /**
     * Tests whether the current sprite could stand with its centre at (x, y). Returns the
     * collision code itself when its 0x80 blocking bit is set; 130 when the sprite's box, enlarged
     * by 2 pixels, would leave the camera view; and 132 when the box overlaps a visible sprite
     * other than the current one whose slot 23 is 0, or when both are type 4. A free spot gives 0.
     */
    public static final int checkPlacement(int x, int y) {
        int collision = game.getCollision(x, y);
        if ((collision & 0x80) != 0) {
            return collision;
        }
        short[] sprite = curSpriteData;
        int width = sprite[9] + 2;
        int height = sprite[10] + 2;
        int left = coord(x) - (width >> 1);
        int top = coord(y) - (height >> 1);
        if (left - cameraX >= 0 && left + coord(width) - cameraX <= viewWidth && top - cameraY >= 0 && top + coord(height) - cameraY <= viewHeight) {
            for (int n = 0; n < visibleSprites.length; n++) {
                short other = visibleSprites[n];
                short[] otherData = sprites[other];
                if (other != curSprite && otherData != null && (otherData[23] == 0 || otherData[1] == 4 && sprite[1] == 4)
                        && rectsOverlap(left, top, width, height, otherData[3] - (otherData[9] >> 1), otherData[4] - (otherData[10] >> 1), otherData[9], otherData[10])) {
                    return 132;
                }
            }
            return 0;
        }
        return 130;
    }

    /**
     * Places a new sprite next to the current sprite, its owner. For the player template outside
     * scripts, the player goes back to lastValidPos; from a script with a type-6 owner, the player
     * appears one body length beyond the owner in its facing. Otherwise the sprite is created at
     * the owner, turned, offset ahead and moved to the first free spot. Returns the new index, or
     * -1 when a template copy (256 and above) finds no room and force is false.
     */
    public static final short spawnSprite(int template, boolean force, boolean fromScript) {
        short[] owner = curSpriteData;
        if (template == playerSprite) {
            if (!fromScript) {
                playerData[3] = (short) lastValidPos[0];
                playerData[4] = (short) lastValidPos[1];
                return (short) playerSprite;
            }
            if (owner[1] == 6) {
                playerData[3] = owner[3];
                playerData[4] = owner[4];
                setDirection(playerSprite, owner[11]);
                switch (owner[11]) {
                    case 0:
                        playerData[4] -= playerData[10];
                        break;
                    case 2:
                        playerData[3] += playerData[9];
                        break;
                    case 4:
                        playerData[4] += playerData[10];
                        break;
                    case 6:
                        playerData[3] -= playerData[9];
                        break;
                    default:
                        break;
                }
                return (short) playerSprite;
            }
        }
        // The four-argument overload either moves an existing table sprite (below 256) or copies a
        // template into a new slot.
        short created = spawnSprite(template, owner[2], owner[3], owner[4]);
        // Slot 21 records the owner; projectiles compare against it so they do not hit their
        // shooter.
        if (template != playerSprite) {
            sprites[created][21] = (short) curSprite;
        }
        // Types 1, 3 and 8 take the owner's animation direction when their own action has that
        // many directions.
        boolean turnsWithOwner = sprites[created][1] == 3 || sprites[created][1] == 8 || sprites[created][1] == 1;
        try {
            if (turnsWithOwner && animData[sprites[created][13]][sprites[created][19]].length > owner[12]) {
                sprites[created][11] = -1;
                setDirection(created, owner[12]);
            }
        } catch (Exception e) {}
        updateFrame(created);
        short baseX = owner[3];
        short baseY = owner[4];
        int x = baseX;
        int y = baseY;
        short direction = owner[12];
        // Centre-to-centre gap for touching boxes, (owner width + new width) / 2; widths 16 and 8
        // give 12.
        int gapX = owner[9] + sprites[created][9] >> 1;
        int gapY = owner[10] + sprites[created][10] >> 1;
        // Owners in AI mode 3 or of type 9 snap the start to the 8-pixel grid and use a gap of
        // tileSize - 2.
        if (owner[20] == 3 || owner[1] == 9) {
            gapX = gapY = tileSize - 2;
            x = baseX = (short) alignToTile(baseX);
            y = baseY = (short) alignToTile(baseY);
        }
        // Owners whose slot 23 is 0 push the point ahead in their animation direction by gap + 3
        // pixels (gap + 2 downward); diagonal directions add no offset.
        if (owner[23] == 0) {
            switch (direction) {
                case 0:
                    y -= gapY + 3;
                    break;
                case 2:
                    x += gapX + 3;
                    break;
                case 4:
                    y += gapY + 2;
                    break;
                case 6:
                    x -= gapX + 3;
                    break;
                default:
                    break;
            }
        }
        int startX = x;
        int startY = y;
        // checkPlacement works on the current sprite, so the new sprite is made current to test
        // its own size and skip itself, and the owner is restored afterwards.
        int previous = curSprite;
        boolean placed = false;
        curSprite = created;
        short[] createdData = curSpriteData = sprites[created];
        // Candidates along each ring edge: the middle (2/4) first, then the quarters, then both
        // ends.
        int[] offsets = {2, 1, 3, 0, 4};
        // Type 8 sprites keep the first point even when it is blocked.
        if (checkPlacement(x, y) == 0) {
            placed = true;
        } else if (createdData[1] != 8) {
            // probe rings of growing radius around the owner for a free spot
            search: for (int ring = 1; ring <= 3; ring++) {
                for (int side = 0; side < 8; side++) {
                    // For ring r and side s the edge runs between the ring's corners in directions
                    // d+s-1 and d+s+1, starting with the edge across the owner's direction d.
                    // Example: d 0, ring 1, gaps 8: step 7, the edge runs from (-7,-7) to (7,-7)
                    // relative to the owner, and the x offsets tested are -1, -4, 2, -7, 5.
                    int from = (direction + side + 7) % 8;
                    int to = (direction + side + 1) % 8;
                    int stepX = ((gapX >> 1) + 3) * ring;
                    int stepY = ((gapY >> 1) + 3) * ring;
                    int fromX = baseX + directionDelta[from << 1] * stepX;
                    int toX = baseX + directionDelta[to << 1] * stepX;
                    int fromY = baseY + directionDelta[(from << 1) + 1] * stepY;
                    int toY = baseY + directionDelta[(to << 1) + 1] * stepY;
                    for (int n = 0; n < offsets.length; n++) {
                        x = fromX + offsets[n] * (toX - fromX >> 2);
                        y = fromY + offsets[n] * (toY - fromY >> 2);
                        if (checkPlacement(x, y) == 0) {
                            placed = true;
                            break search;
                        }
                    }
                }
            }
        }
        curSprite = previous;
        curSpriteData = sprites[previous];
        // A failed search removes a freshly copied sprite unless force is set; table sprites below
        // 256 and forced spawns stay at the first computed point.
        if (!placed && template >= 256 && !force) {
            removeSprite(created);
            return -1;
        }
        if (!placed) {
            x = startX;
            y = startY;
        }
        sprites[created][3] = (short) x;
        sprites[created][4] = (short) y;
        // The sprite is appended without re-sorting; the next updateSprites or rebuildVisible
        // rebuilds and sorts the list.
        visibleCount++;
        visibleSprites = (short[]) resizeArray(visibleSprites, visibleSprites.length + 1);
        visibleSprites[visibleSprites.length - 1] = created;
        return created;
    }

    /**
     * Writes one sprite slot, routing slots with side effects through their helpers, and marks the
     * old area dirty when anything visible changed. A -1, out-of-range or empty index is ignored.
     */
    public static final void setSpriteAttribute(int index, int slot, int value) {
        if (index != -1 && index < sprites.length && sprites[index] != null) {
            short newValue = (short) value;
            short[] sprite = sprites[index];
            short oldRoom = sprite[2];
            short oldX = sprite[3];
            short oldY = sprite[4];
            short oldWidth = sprite[9];
            short oldHeight = sprite[10];
            short oldFrame = sprite[16];
            short oldAnim = sprite[20] != 1001 ? sprite[13] : playerData[13];
            switch (slot) {
                // Room changes double as inventory moves: leaving room -1 drops the item next to
                // the player before the room is written, and setting -1 picks it up, which sets
                // the room only when the inventory has space.
                case 2:
                    if (sprite[slot] == -1 && newValue != -1) {
                        dropItem(index, false);
                    } else if (newValue == -1) {
                        pickUp(index);
                        break;
                    }
                    sprite[slot] = newValue;
                    break;
                // Size is writable only for sprites without animation; animated ones take it from
                // the current frame.
                case 9:
                case 10:
                    if (sprite[13] == -1) {
                        sprite[slot] = newValue;
                    }
                    break;
                case 11:
                    setDirection(index, newValue);
                    break;
                case 12:
                case 13:
                case 19:
                    setAnimProperty(index, slot, newValue);
                    break;
                // Health cannot exceed the maximum in slot 18; slot 51 is capped at 99.
                case 17:
                    sprite[slot] = (short) Math.min(newValue, sprite[18]);
                    break;
                case 51:
                    sprite[slot] = (short) Math.min(newValue, 99);
                    break;
                default:
                    sprite[slot] = newValue;
                    break;
            }
            if (oldRoom != sprite[2] || oldX != sprite[3] || oldY != sprite[4] || oldWidth != sprite[9] || oldHeight != sprite[10] || oldFrame != sprite[16]
                    || oldAnim != (sprite[20] != 1001 ? sprite[13] : playerData[13])) {
                markDirty(index, oldX, oldY, oldWidth, oldHeight);
            }
            return;
        }
    }

    /**
     * Sets facing slot 11 and picks a matching animation direction in slot 12. A diagonal facing
     * without frames keeps the current direction if it is one of its two neighbours, else falls
     * back to right (2) for facings 1 and 3 or left (6) for 5 and 7. Example: facing 3 with only
     * four animated directions keeps a current direction of 4, but switches from 0 to 2.
     */
    public static final void setDirection(int index, int direction) {
        short[] sprite = sprites[index];
        // The early return on an unchanged facing is why callers set slot 11 to -1 to force a
        // refresh.
        if (sprite[11] == direction) {
            return;
        }
        sprite[11] = (short) direction;
        byte[][] directions;
        if (sprite[13] != -1 && animData[sprite[13]].length > sprite[19]) {
            directions = animData[sprite[13]][sprite[19]];
        } else {
            directions = null;
        }
        if (isDiagonal(direction) && (directions == null || directions.length <= direction || directions[direction] == null || directions[direction].length == 0)) {
            if (sprite[12] != (direction + 1) % 8 && sprite[12] != (direction + 7) % 8) {
                setAnimProperty(index, 12, direction != 7 && direction != 5 ? 2 : 6);
            }
        } else {
            setAnimProperty(index, 12, direction);
        }
    }

    /**
     * Collects sprites in room whose boxes touch the rectangle from (left, top) to (right,
     * bottom), edges included. type -1 searches every group and skips the current sprite; any
     * other type searches only its own group. A slot filter keeps sprites whose slot equals value
     * when match is true, or differs from it when false; slot -1 means no filter. With all false
     * only the first hit is returned. The array length equals the number of hits.
     */
    public static final int[] findSprites(int room, int left, int top, int right, int bottom, int type, boolean all, int slot, int value, boolean match) {
        int[] result = new int[20];
        int count = 0;
        int groups = groupTypes.length;
        for (int n = 0; n < groups; n++) {
            if ((type == -1 || groupTypes[n] == type) && groupMembers[n] != null) {
                short[] members = groupMembers[n];
                for (short member : members) {
                    int index = member & 0xffff;
                    short[] sprite = sprites[index];
                    // Excluded: hidden, dying and removed sprites, sprites with negative health
                    // other than the player, and type-3 sprites whose slot 45 is 100 or more.
                    if (!game.isSpriteHidden(index) && sprite[20] != 1001 && sprite[42] == -1 && (sprite[17] >= 0 || index == playerSprite)
                            && (sprite[45] < 100 || sprite[1] != 3) && (type != -1 || index != curSprite)) {
                        short spriteRoom = sprite[2];
                        short width = sprite[9];
                        short height = sprite[10];
                        int spriteLeft = sprite[3] - (width >> 1);
                        int spriteTop = sprite[4] - (height >> 1);
                        if (room == spriteRoom && left <= spriteLeft + width && right >= spriteLeft && top <= spriteTop + height && bottom >= spriteTop
                                && (slot == -1 || (sprite[slot] != value || match) && (sprite[slot] == value || !match))) {
                            if (count >= result.length) {
                                result = (int[]) resizeArray(result, count + 20);
                            }
                            result[count++] = index;
                            if (!all) {
                                return (int[]) resizeArray(result, count);
                            }
                        }
                    }
                }
            }
        }
        return (int[]) resizeArray(result, count);
    }

    /**
     * Rebuilds the visible list from every live sprite in the current room, with no screen-bounds
     * test, sorts it, and with loadImages also makes sure each one's image is cached and stamped
     * as recently used.
     */
    public static final void rebuildVisible(boolean loadImages) {
        byte count = 0;
        short[] visible = new short[spriteCount];
        int length = sprites.length;
        for (int n = 0; n < length; n++) {
            short[] sprite = sprites[n];
            if (sprite != null && sprite[2] == currentRoom && sprite[42] == -1) {
                visible[count++] = (short) n;
            }
        }
        visibleCount = count;
        visibleSprites = new short[count];
        System.arraycopy(visible, 0, visibleSprites, 0, visibleCount);
        sortVisible();
        if (loadImages) {
            for (int n = 0; n < visibleCount; n++) {
                short anim = sprites[visibleSprites[n]][13];
                if (anim >= 0) {
                    if (imageCache[anim] == null) {
                        loadImageEvicting(anim);
                    } else {
                        imageUsed[anim] = clockMillis;
                    }
                }
            }
            return;
        }
    }

    public static final void sortVisible() {
        // bubble sort by y; sprites with slot 23 set are drawn first
        boolean swapped;
        do {
            swapped = false;
            int length = visibleSprites.length;
            for (int n = 1; n < length; n++) {
                short prevY = sprites[visibleSprites[n - 1]][4];
                // -100 puts sprites with slot 23 set ahead of every sprite whose y is above -100.
                if (sprites[visibleSprites[n - 1]][23] != 0) {
                    prevY = -100;
                }
                short y = sprites[visibleSprites[n]][4];
                if (sprites[visibleSprites[n]][23] != 0) {
                    y = -100;
                }
                // Only a strictly larger key swaps, so equal keys keep their order, and the outer
                // loop repeats until a pass makes no swap.
                if (prevY > y) {
                    short swap = visibleSprites[n - 1];
                    visibleSprites[n - 1] = visibleSprites[n];
                    visibleSprites[n] = swap;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    /**
     * Shows or refreshes a 1000 ms health bar over a sprite other than the player. A sprite that
     * already has a bar gets its time reset; otherwise a free pair is used, or, with none free,
     * the pair with the least time left is taken over. healthBarCount rises only when a free pair
     * is used.
     */
    public static final void showHealthBar(int index) {
        if (index == playerSprite) {
            return;
        }
        int slots = 6;
        int found = -1;
        int free = -1;
        int oldest = 1000;
        int oldestSlot = -1;
        // The scan keeps the last free pair it sees and stops early on a match.
        for (int n = 0; n < slots; n += 2) {
            if (healthBars[n] <= 0) {
                free = n;
            } else if (healthBars[n] == index) {
                found = n;
                break;
            }
            if (healthBars[n + 1] < oldest) {
                oldestSlot = n;
                oldest = healthBars[n + 1];
            }
        }
        if (found >= 0) {
            healthBars[found + 1] = 1000;
        } else if (free >= 0 || oldestSlot >= 0) {
            if (free >= 0) {
                healthBarCount++;
            } else {
                free = oldestSlot;
            }
            healthBars[free] = index;
            healthBars[free + 1] = 1000;
        }
    }

    /**
     * Counts each bar down by delta, freeing it (index -1, count lowered) when its time runs out.
     */
    public static final void tickHealthBars(int delta) {
        for (int n = 4; n >= 0; n -= 2) {
            if (healthBars[n + 1] > 0) {
                healthBars[n + 1] -= delta;
                if (healthBars[n + 1] <= 0) {
                    healthBars[n] = -1;
                    healthBarCount--;
                }
            }
        }
    }

    /**
     * Draws each active bar centred over its sprite: a black box with a white outline, filled
     * yellow in proportion to health over maximum. Example: width 16 with health 3 of 12 fills 4
     * pixels. A sprite whose health is exactly 0 loses its bar instead of having it drawn.
     */
    public static final void drawHealthBars(Graphics graphics) {
        for (int n = 4; n >= 0; n -= 2) {
            int index = healthBars[n];
            if (index > 0 && !game.isSpriteHidden(index)) {
                short[] sprite = sprites[healthBars[n]];
                int x = sprite[3] - cameraX;
                // The bar's top sits one full height above the centre, half a height above the
                // sprite's top.
                int y = sprite[4] - sprites[healthBars[n]][10] - cameraY;
                short width = sprite[9];
                short health = sprite[17];
                if (health == 0) {
                    healthBars[n] = -1;
                } else {
                    int left = x - (width >> 1);
                    graphics.setColor(0);
                    graphics.fillRect(left - 1, y, width + 1, 5);
                    graphics.setColor(-1);
                    graphics.drawRect(left - 1, y, width + 1, 5);
                    graphics.setColor(-256);
                    graphics.fillRect(left, y + 1, width * health / sprite[18], 4);
                }
            }
        }
    }

    /**
     * Runs the script entry stored in a trigger slot with that sprite made current and variable
     * 235 set to it, then sets both back to the previous current sprite, so triggers can nest. The
     * slot value times 5 is the start address: 7 starts at 35. With once set the slot is cleared
     * first, so it cannot fire again. Returns false when the slot is -1, the address lies beyond
     * the buffer, or the script throws.
     */
    public static final boolean runTrigger(int index, int slot, boolean once) {
        int previous = curSprite;
        short[] previousData = curSpriteData;
        if (sprites[index][slot] == -1) {
            return false;
        }
        curSprite = variables[235] = (short) index;
        curSpriteData = sprites[index];
        int address = sprites[index][slot] * 5;
        if (once) {
            sprites[index][slot] = -1;
        }
        boolean ran;
        if (inRange(address, 0, scripts[scriptIndex].length)) {
            try {
                runScript(address, true);
                ran = true;
            } catch (Exception e) {
                ran = false;
            }
        } else {
            ran = false;
        }
        curSprite = variables[235] = (short) previous;
        curSpriteData = previousData;
        return ran;
    }

    /**
     * AI step for the current sprite, chosen by mode slot 20: modes 0 and 1 aim at the player, 2
     * is a projectile, 3 a spawner and 1000 follows player input. Modes 0 and 4 end with the chase
     * along the axis of larger distance, modes 1 and 5 with the chase along a randomly switching
     * axis; other modes do nothing.
     */
    public static final void updateAi(int index, int delta) {
        short[] sprite = curSpriteData;
        // break randomAxis leaves this whole block and reaches the larger-distance chase; a plain
        // break only leaves the switch and reaches the random-axis chase below it.
        randomAxis: {
            switch (sprite[20]) {
                case 0:
                    // With attack mode 0 and slot 7 at 1, the old target is kept for this step and
                    // slot 7 goes back to 0.
                    if (sprite[48] == 0 && sprite[7] == 1) {
                        sprite[7] = 0;
                        break randomAxis;
                    }
                    sprite[5] = playerData[3];
                    sprite[6] = playerData[4];
                    break randomAxis;
                case 1:
                    if (sprite[48] == 0 && sprite[7] == 1) {
                        sprite[7] = 0;
                        break;
                    }
                    sprite[5] = playerData[3];
                    sprite[6] = playerData[4];
                    break;
                // Projectile: moves slot-8 pixels along its facing (cardinal facings only).
                // Collision kinds 0, 1 and 4 let it through, and kind 4 with no hit ends it. It
                // damages the first sprite found in a box half its size only if that sprite is not
                // its owner and has the target type, then marks itself removed with 1000. Other
                // kinds remove it without moving.
                case 2:
                    {
                        short[] next = {sprite[3], sprite[4]};
                        switch (sprite[11]) {
                            case 0:
                                next[1] -= sprite[8];
                                break;
                            case 2:
                                next[0] += sprite[8];
                                break;
                            case 4:
                                next[1] += sprite[8];
                                break;
                            case 6:
                                next[0] -= sprite[8];
                                break;
                            default:
                                break;
                        }
                        int collision = game.getCollision(next[0], next[1]) & ~0x80;
                        switch (collision) {
                            case 0:
                            case 1:
                            case 4:
                                {
                                    int left = next[0] - (sprite[9] >> 2);
                                    int top = next[1] - (sprite[10] >> 2);
                                    int right = left + (sprite[9] >> 1);
                                    int bottom = top + (sprite[10] >> 1);
                                    // Projectiles fired by a type-3 sprite hit type 1; all others
                                    // hit type 3.
                                    int targetType = 3;
                                    if (sprites[sprite[21]][1] == targetType) {
                                        targetType = 1;
                                    }
                                    int[] hits = findSprites(sprite[2], left, top, right, bottom, -1, false, -1, -1, true);
                                    if (hits.length > 0) {
                                        if (hits[0] != sprite[21] && sprites[hits[0]][1] == targetType) {
                                            damageSprite(hits[0], sprite[44], true);
                                            sprite[42] = 1000;
                                        }
                                    } else if (collision == 4) {
                                        sprite[42] = 1000;
                                    }
                                    sprite[3] = next[0];
                                    sprite[4] = next[1];
                                    return;
                                }
                            default:
                                sprite[42] = 1000;
                                return;
                        }
                    }
                // Spawner, active only in action 0. When cooldown slot 7 drops below zero it is
                // refilled with slot 44 plus a random part of it (500 gives 500 to 999), action 1
                // plays once because slot 47 returns it to 0, and flag slot 5 is raised. The next
                // step in action 0 spawns template slot 43; each success uses one of slot 8's
                // count, and at zero the spawner removes itself.
                case 3:
                    switch (sprite[19]) {
                        case 0:
                            if (sprite[5] == 1) {
                                sprite[5] = 0;
                                if (spawnSprite(sprite[43], false, true) != -1 && --sprite[8] <= 0) {
                                    sprite[42] = 1000;
                                }
                            }
                            if (sprite[7] < 0) {
                                sprite[7] = (short) (sprite[44] + randInt(sprite[44]));
                                setAnimProperty(curSprite, 19, 1);
                                sprite[47] = 0;
                                sprite[5] = 1;
                                return;
                            }
                            sprite[7] -= delta;
                            return;
                        default:
                            return;
                    }
                case 4:
                    break randomAxis;
                case 5:
                    break;
                // Player control: in actions 0 to 2 a direction key moves one pixel, one on each
                // axis for diagonals, through tryMove.
                case 1000:
                    {
                        switch (sprite[19]) {
                            case 0:
                            case 1:
                            case 2:
                                {
                                    short x;
                                    short startX = x = sprite[3];
                                    short y;
                                    short startY = y = sprite[4];
                                    switch (lastKey) {
                                        case 0:
                                            x--;
                                            break;
                                        case 1:
                                            x++;
                                            break;
                                        case 2:
                                            y--;
                                            break;
                                        case 3:
                                            y++;
                                            break;
                                        case 4:
                                            x--;
                                            y--;
                                            break;
                                        case 5:
                                            x++;
                                            y--;
                                            break;
                                        case 6:
                                            x--;
                                            y++;
                                            break;
                                        case 7:
                                            x++;
                                            y++;
                                            break;
                                        default:
                                            break;
                                    }
                                    tryMove(x, y);
                                    // This compares the requested point with the start, so it
                                    // reflects key input rather than whether tryMove moved the
                                    // sprite: any direction key shows walking (1), and no key
                                    // turns walking back to idle (0).
                                    if (x == startX && y == startY) {
                                        if (sprite[19] == 1) {
                                            setAnimProperty(index, 19, 0);
                                        }
                                        break;
                                    }
                                    setAnimProperty(index, 19, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Read before the action changes, so a hit lands only when the press
                        // starts a new attack, not while one is already playing.
                        boolean attacking = sprite[19] == 2;
                        if (actionPressed) {
                            setAnimProperty(curSprite, 19, 2);
                            sprite[47] = 0;
                            int x = playerData[3];
                            int y = playerData[4];
                            short width = playerData[9];
                            short height = playerData[10];
                            int halfWidth = width >> 1;
                            int halfHeight = height >> 1;
                            int areaWidth = width;
                            int areaHeight = height;
                            // Attack box in front of the player by animation direction, half the
                            // body deep and full width across; facing down adds 3 pixels of depth.
                            switch (sprite[12]) {
                                case 0:
                                    x -= halfWidth;
                                    y -= halfHeight - 2;
                                    areaWidth = width;
                                    areaHeight >>= 1;
                                    break;
                                case 2:
                                    x += 2;
                                    y -= halfHeight;
                                    areaHeight = height;
                                    areaWidth >>= 1;
                                    break;
                                case 4:
                                    x -= halfWidth;
                                    y += 2;
                                    areaWidth = width;
                                    areaHeight >>= 1;
                                    areaHeight += 3;
                                    break;
                                case 6:
                                    x -= halfWidth + 2;
                                    y -= halfHeight;
                                    areaHeight = height;
                                    areaWidth >>= 1;
                                    break;
                                default:
                                    break;
                            }
                            int[] targets = findSprites(playerData[2], x, y, x + areaWidth, y + areaHeight, 3, false, -1, -1, true);
                            if (targets.length > 0) {
                                if (!attacking) {
                                    int damage = playerData[44];
                                    // Attack values of 3 or less deal themselves; larger ones deal
                                    // half plus a quarter plus a random part of half. Example:
                                    // attack 10 deals 7 to 11.
                                    if (damage >> 1 > 1) {
                                        int half = damage >> 1;
                                        damage = half + ((half >> 1) + randInt(half));
                                    }
                                    damageSprite(targets[0], damage, false);
                                }
                            } else {
                                // With no enemy in reach, looks ahead in a box three quarters of
                                // the body wide for a sprite with a use trigger (slot 40 not -1)
                                // and uses the first one found.
                                int useX = playerData[3];
                                int useY = playerData[4];
                                int quarterWidth = halfWidth >> 1;
                                int reach = width * 3 / 4;
                                int useHeight = height;
                                switch (sprite[12]) {
                                    case 0:
                                        useX -= halfWidth;
                                        useY -= height;
                                        break;
                                    case 2:
                                        useY -= halfHeight;
                                        break;
                                    case 4:
                                        useX -= halfWidth;
                                        useY += quarterWidth;
                                        useHeight = halfHeight;
                                        break;
                                    case 6:
                                        useX -= reach;
                                        useY -= halfHeight;
                                        break;
                                    default:
                                        break;
                                }
                                int[] usable = findSprites(playerData[2], useX, useY, useX + reach, useY + useHeight, -1, false, 40, -1, false);
                                if (usable.length > 0) {
                                    setAnimProperty(index, 19, 0);
                                    useItem(usable[0], true);
                                }
                            }
                            // The press is consumed whether or not anything was hit.
                            actionPressed = false;
                        }
                        return;
                    }
                default:
                    return;
            }
            // chase along a randomly alternating axis
            if (sprite[19] == 2) {
                return;
            }
            if (sprite[7] == -1) {
                sprite[7] = 0;
            }
            // Each step has a one-in-ten chance to swap the preferred axis in slot 7 (0 for x, 1
            // for y).
            if (randInt(10) == 5) {
                sprite[7] = (short) ((sprite[7] + 1) % 2);
            }
            short[] next = {sprite[3], sprite[4]};
            short[] start = {next[0], next[1]};
            // A positive difference means the sprite is past its target, so it steps back by slot
            // 8. If the preferred axis is blocked, one step on the other axis is tried from the
            // original position.
            int dx = sprite[3] - sprite[5];
            int dy = sprite[4] - sprite[6];
            int primary;
            int primaryAxis;
            int secondary;
            int secondaryAxis;
            // With no distance left on x, the y axis is used and remembered in slot 7.
            if (sprite[7] == 0 && dx != 0) {
                primary = dx;
                sprite[7] = 0;
                primaryAxis = 0;
                secondary = dy;
                secondaryAxis = 1;
                sprite[7] = 0;
            } else {
                primary = dy;
                sprite[7] = 1;
                primaryAxis = 1;
                secondary = dx;
                secondaryAxis = 0;
            }
            if (primary > 0) {
                next[primaryAxis] -= sprite[8];
            } else if (primary < 0) {
                next[primaryAxis] += sprite[8];
            }
            if (!tryMove(next[0], next[1])) {
                next[0] = sprite[3];
                next[1] = sprite[4];
                if (secondary > 0) {
                    next[secondaryAxis] -= sprite[8];
                } else if (secondary < 0) {
                    next[secondaryAxis] += sprite[8];
                }
                tryMove(next[0], next[1]);
            }
            // No movement shows action 0; movement shows action 1 and turns the sprite the way it
            // went, taking the direction back to the start point and adding 4. Example: a step
            // right leaves the start to the left (6), so the sprite faces 2.
            if (sprite[3] == start[0] && sprite[4] == start[1]) {
                setAnimProperty(index, 19, 0);
                return;
            }
            setAnimProperty(index, 19, 1);
            setDirection(curSprite, (directionTo(curSprite, start[0], start[1], false) + 4) % 8);
            return;
        }
        // chase along the axis with the larger distance
        if (sprite[19] != 2) {
            short[] next = {sprite[3], sprite[4]};
            short[] start = {next[0], next[1]};
            int dx = sprite[3] - sprite[5];
            int dy = sprite[4] - sprite[6];
            int primary;
            int primaryAxis;
            int secondary;
            int secondaryAxis;
            if ((dx >= 0 ? dx : -dx) >= (dy >= 0 ? dy : -dy)) {
                primary = dx;
                primaryAxis = 0;
                secondary = dy;
                secondaryAxis = 1;
            } else {
                primary = dy;
                primaryAxis = 1;
                secondary = dx;
                secondaryAxis = 0;
            }
            if (primary > 0) {
                next[primaryAxis] -= sprite[8];
            } else if (primary < 0) {
                next[primaryAxis] += sprite[8];
            }
            if (!tryMove(next[0], next[1])) {
                next[0] = sprite[3];
                next[1] = sprite[4];
                if (secondary > 0) {
                    next[secondaryAxis] -= sprite[8];
                } else if (secondary < 0) {
                    next[secondaryAxis] += sprite[8];
                }
                tryMove(next[0], next[1]);
            }
            if (sprite[3] == start[0] && sprite[4] == start[1]) {
                setAnimProperty(index, 19, 0);
            } else {
                setAnimProperty(index, 19, 1);
                setDirection(curSprite, (directionTo(curSprite, start[0], start[1], false) + 4) % 8);
            }
        }
    }

    /**
     * Attack step for the current sprite, chosen by slot 48. Mode 0 faces the player precisely,
     * plays the attack action and with even odds fires template slot 43 carrying its damage, then
     * also tries melee. Mode 1 only tries melee: with even odds it checks a box in front for a
     * type-1 sprite and damages the player with half of slot 44 plus a random part of that half, 5
     * to 9 for 10. Dying or removed sprites and other modes do nothing.
     */
    public static final void aiAttack(int index, int delta) {
        short[] sprite = curSpriteData;
        if (sprite[20] != 1001 && sprite[42] == -1) {
            switch (sprite[48]) {
                case 0:
                    setDirection(curSprite, directionTo(curSprite, playerData[3], playerData[4], true));
                    setAnimProperty(curSprite, 19, 2);
                    sprite[47] = 0;
                    if (randInt(2) == 0) {
                        short shot = spawnSprite(sprite[43], true, true);
                        if (shot != -1) {
                            sprites[shot][44] = sprite[44];
                        }
                    }
                    break;
                case 1:
                    break;
                default:
                    return;
            }
            setDirection(curSprite, directionTo(curSprite, playerData[3], playerData[4], true));
            if (randInt(2) == 0) {
                int x = sprite[3];
                int y = sprite[4];
                int width = sprite[9];
                int height = sprite[10];
                int halfWidth = width >> 1;
                int halfHeight = height >> 1;
                switch (sprite[12]) {
                    case 0:
                        x -= halfWidth;
                        y -= halfHeight + 2;
                        height -= 2;
                        break;
                    case 2:
                        x += 4;
                        y -= halfHeight;
                        width -= 2;
                        break;
                    case 4:
                        x -= halfWidth;
                        y += 2;
                        height -= 2;
                        break;
                    case 6:
                        x -= halfWidth + 4;
                        y -= halfHeight;
                        width -= 2;
                        break;
                    default:
                        break;
                }
                // The damage is always dealt to playerSprite, whichever type-1 sprite was found.
                if (findSprites(sprite[2], x, y, x + width, y + height, 1, false, -1, -1, true).length > 0) {
                    setAnimProperty(curSprite, 19, 2);
                    sprite[47] = 0;
                    short half = (short) (sprite[44] >> 1);
                    short damage = (short) (half + randInt(half));
                    damageSprite(playerSprite, damage, false);
                }
            }
            return;
        }
    }

    /**
     * Collision code at a world point. Callers treat bit 0x80 as blocking and the low bits as a
     * kind, with kinds 1, 3 and 4 handled specially; this base version reports every point free.
     */
    public int getCollision(int x, int y) {
        return 0;
    }

    /**
     * Turns the offset from a sprite to (x, y) into one of eight directions. code is sign(dx) + 3
     * * sign(dy): -4 up-left (7), -3 up (0), -2 up-right (1), -1 left (6), 1 right (2), 2
     * down-left (5), 3 down (4), 4 down-right (3); 0 keeps the current facing. With precise set, a
     * diagonal snaps to the axis whose distance is more than twice the other. Example: dx 10, dy
     * -3 gives code -2, and since 10 > 6 the result is right.
     */
    public static final short directionTo(int index, int x, int y, boolean precise) {
        short[] sprite = sprites[index];
        short code = 0;
        if (x < sprite[3]) {
            code--;
        } else if (x > sprite[3]) {
            code++;
        }
        if (y < sprite[4]) {
            code -= 3;
        } else if (y > sprite[4]) {
            code += 3;
        }
        int distX = 0;
        int distY = 0;
        if (precise) {
            distX = x - sprite[3];
            if (distX < 0) {
                distX = -distX;
            }
            distY = y - sprite[4];
            if (distY < 0) {
                distY = -distY;
            }
        }
        short direction;
        switch (code) {
            case -4:
                direction = 7;
                if (precise) {
                    if (distX > distY << 1) {
                        direction = 6;
                        break;
                    }
                    if (distY > distX << 1) {
                        direction = 0;
                    }
                }
                break;
            case -3:
                direction = 0;
                break;
            case -2:
                direction = 1;
                if (precise) {
                    if (distX > distY << 1) {
                        direction = 2;
                        break;
                    }
                    if (distY > distX << 1) {
                        direction = 0;
                    }
                }
                break;
            case -1:
                direction = 6;
                break;
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 5;
                if (precise) {
                    if (distX > distY << 1) {
                        direction = 6;
                        break;
                    }
                    if (distY > distX << 1) {
                        direction = 4;
                    }
                }
                break;
            case 3:
                direction = 4;
                break;
            case 4:
                direction = 3;
                if (precise) {
                    if (distX > distY << 1) {
                        direction = 2;
                        break;
                    }
                    if (distY > distX << 1) {
                        direction = 4;
                    }
                }
                break;
            default:
                direction = sprite[11];
                break;
        }
        return direction;
    }

    /**
     * Odd directions are the diagonals.
     */
    public static final boolean isDiagonal(int direction) {
        if ((direction & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Moves the current sprite to (x, y) when that point is not blocked, first turning the player
     * toward it. If blocked, a player moving straight fails at once on kind 3, without trigger 38;
     * otherwise it probes up to a tile either side across the move and, at the first opening,
     * shifts one pixel toward it. Diagonal movers and a nudged player then slide along one axis, x
     * first. On failure trigger 38 runs and false is returned.
     */
    public static final boolean tryMove(int x, int y) {
        short[] sprite = curSpriteData;
        if (x == sprite[3] && y == sprite[4]) {
            return true;
        }
        if (curSprite == playerSprite) {
            setDirection(curSprite, directionTo(curSprite, x, y, false));
        }
        boolean canSlide = isDiagonal(sprite[11]);
        int collision = game.getCollision(x, y);
        if ((collision & 0x80) == 0) {
            sprite[3] = (short) x;
            sprite[4] = (short) y;
            return true;
        }
        if (!canSlide && curSprite == playerSprite) {
            if ((collision & ~0x80) == 3) {
                return false;
            }
            // nudge the player sideways around corners
            switch (sprite[11]) {
                case 0:
                case 4:
                    {
                        int size = tileSize;
                        short from = (short) (x - size);
                        short to = (short) (x + size);
                        // Probes run from the low side up, so an opening to the left or top wins
                        // when both exist. Example: moving up at x 40 with 8-pixel tiles tests 32
                        // to 48, and an opening at 35 moves x to 39.
                        for (short probe = from; probe <= to; probe++) {
                            if ((game.getCollision(probe, y) & 0x80) == 0) {
                                if (probe < x) {
                                    x--;
                                } else {
                                    x++;
                                }
                                canSlide = true;
                                break;
                            }
                        }
                        break;
                    }
                case 2:
                case 6:
                    {
                        int size = tileSize;
                        short from = (short) (y - size);
                        short to = (short) (y + size);
                        for (short probe = from; probe <= to; probe++) {
                            if ((game.getCollision(x, probe) & 0x80) == 0) {
                                if (probe < y) {
                                    y--;
                                } else {
                                    y++;
                                }
                                canSlide = true;
                                break;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // The slide tests the new x with the old y, then the old x with the new y.
        if (canSlide && (game.getCollision(x, sprite[4]) & 0x80) == 0) {
            sprite[3] = (short) x;
            return true;
        }
        if (canSlide && (game.getCollision(sprite[3], y) & 0x80) == 0) {
            sprite[4] = (short) y;
            return true;
        }
        if (sprite[38] != -1) {
            runTrigger(curSprite, 38, false);
        }
        return false;
    }

    /**
     * Templates below 256 name table sprites that are simply moved to the room and point. Larger
     * values copy spriteTemplates[template - 256] into the first empty slot (259 copies template
     * 3), set its facing, frame and type group, and return the new index. Free memory under 1000
     * bytes first triggers garbage collection, and a negative template returns -1.
     */
    public static final short spawnSprite(int template, int room, int x, int y) {
        if (Runtime.getRuntime().freeMemory() < 1000L) {
            collectGarbage();
        }
        if (template < 0) {
            return -1;
        }
        if (template < 256 && template < sprites.length && sprites[template] != null) {
            short[] sprite = sprites[template];
            sprite[2] = (short) room;
            sprite[3] = (short) x;
            sprite[4] = (short) y;
            return (short) template;
        }
        // The sprite table and dirtyRects grow by 10 together so their indexes stay paired.
        if (spriteCount + 1 > sprites.length) {
            sprites = (short[][]) resizeArray(sprites, spriteCount + 10);
            dirtyRects = (int[]) resizeArray(dirtyRects, spriteCount + 10);
        }
        short slot;
        for (slot = 0; slot < sprites.length && sprites[slot] != null; slot++) {}
        if (sprites[slot] == null) {
            template -= 256;
            short[] sprite = new short[spriteTemplates[template].length];
            System.arraycopy(spriteTemplates[template], 0, sprite, 0, sprite.length);
            sprites[slot] = sprite;
            // -1 marks the sprite as never drawn, so markDirty ignores it until drawSprite runs.
            dirtyRects[slot] = -1;
            sprite[2] = (short) room;
            sprite[3] = (short) x;
            sprite[4] = (short) y;
            // Clearing slot 11 makes setDirection apply the template's facing to the animation
            // direction.
            short facing = sprite[11];
            sprite[11] = -1;
            setDirection(slot, facing);
            updateFrame(slot);
            registerSpriteGroup(slot);
            spriteCount++;
            return slot;
        }
        return -1;
    }

    /**
     * Adds a sprite to the group for its type, creating the group in the first free entry (type 0)
     * or growing both group arrays by 5 when none is free; the member array grows by one per
     * sprite.
     */
    public static final void registerSpriteGroup(int index) {
        int group = -1;
        int free = -1;
        short type = sprites[index][1];
        for (int n = 0; n < groupTypes.length; n++) {
            if (groupTypes[n] == 0 && free == -1) {
                free = n;
            } else if (groupTypes[n] == type) {
                group = n;
                break;
            }
        }
        if (group == -1) {
            if (free == -1) {
                free = groupTypes.length;
                groupTypes = (short[]) resizeArray(groupTypes, groupTypes.length + 5);
                groupMembers = (short[][]) resizeArray(groupMembers, groupTypes.length);
            }
            groupTypes[free] = type;
            group = free;
        }
        short[] members = groupMembers[group];
        short[] updated;
        if (members == null) {
            updated = groupMembers[group] = new short[1];
        } else {
            updated = groupMembers[group] = (short[]) resizeArray(members, members.length + 1);
        }
        updated[updated.length - 1] = (short) index;
    }

    /**
     * Applies damage from the current sprite: amount minus defense slot 45, not below 0, with the
     * player always losing at least 1. Targets with a timer period (slot 25 above 0) are knocked
     * back half the player's width away from the attacker, along x when their x differ, else along
     * y, only if the landing point's kind is 0 or 1. Trigger 40 runs, or trigger 31 when 40 does
     * not and slot 32 is 1; a number effect shows the damage capped at remaining health.
     */
    public static final void damageSprite(int index, int amount, boolean ranged) {
        short[] target = sprites[index];
        short[] attacker = curSpriteData;
        if (target[20] == 1001) {
            return;
        }
        boolean hasDeathAnim = target[1] == 1 || target[1] == 3;
        if (target[17] > 0) {
            int damage = amount - target[45];
            if (damage < 0) {
                damage = 0;
            }
            if (index == playerSprite && damage == 0) {
                damage = 1;
            }
            if (target[25] > 0) {
                // knock the target back away from the attacker
                int pushX = sprites[index][3];
                int pushY = sprites[index][4];
                short fromX = attacker[3];
                short fromY = attacker[4];
                setDirection(index, directionTo(index, fromX, fromY, false));
                int push = playerData[9] >> 1;
                if (pushX != fromX) {
                    if (pushX > fromX) {
                        pushX += push;
                    } else {
                        pushX -= push;
                    }
                } else if (pushY != fromY) {
                    if (pushY > fromY) {
                        pushY += push;
                    } else {
                        pushY -= push;
                    }
                }
                // getCollision is asked with the target as current sprite, and the attacker is
                // made current again afterwards.
                int previous = curSprite;
                curSprite = index;
                curSpriteData = target;
                int collision = game.getCollision(pushX, pushY) & ~0x80;
                if (collision == 0 || collision == 1) {
                    markDirty(index, target[3], target[4], target[9], target[10]);
                    target[3] = (short) pushX;
                    target[4] = (short) pushY;
                }
                curSprite = previous;
                curSpriteData = attacker;
            }
            if (!runTrigger(index, 40, false) && target[32] == 1 && runTrigger(index, 31, false)) {}
            int shown = Math.min(damage, target[17]);
            if (damage >= 0) {
                addEffect(target[3], target[4] - target[10], shown, index == playerSprite ? 1 : 0);
            }
            if (damage > 0 && index == playerSprite) {
                vibrate(80, 250);
            }
            target[17] -= damage;
        }
        // Types 1 and 3 enter mode 1001 and play the player's animation from the start, with the
        // attacker in slot 5; updateSprites removes them when it ends. Other sprites get the
        // attacker's index in slot 42 and are removed on their next update, which credits the kill
        // when the attacker is the player. Survivors show a health bar, and a target already at
        // zero health reaches this branch even without new damage.
        if (target[17] <= 0 && target[20] != 1001 && target[42] == -1) {
            if (hasDeathAnim) {
                target[20] = 1001;
                target[15] = 0;
                target[14] = -1;
                target[16] = 0;
                target[25] = playerData[25];
                target[6] = (short) (target[4] + target[10]);
                target[7] = target[10];
                target[5] = (short) curSprite;
            } else {
                target[42] = (short) curSprite;
            }
        } else {
            showHealthBar(index);
        }
    }

    /**
     * Starts a floating number in the first of 15 entries whose first short is 0 or below: value +
     * 1, plus 1024 for the player, a timer of 15 and the position. Example: 3 damage to the player
     * stores 1028. With all entries busy, entry 14 is overwritten and effectCount is not raised.
     * The +1 keeps a zero-damage effect non-zero so its entry does not look free.
     */
    public static final void addEffect(int x, int y, int value, int player) {
        int slot;
        for (slot = 0; slot < 15 && effectData[slot << 2] > 0; slot++) {}
        if (slot >= 15) {
            slot = 14;
        } else {
            effectCount++;
        }
        effectData[slot << 2] = (short) (value + 1 + (player << 10));
        effectData[(slot << 2) + 1] = 15;
        effectData[(slot << 2) + 2] = (short) x;
        effectData[(slot << 2) + 3] = (short) y;
    }

    /**
     * Experience total for a level: 8 at level 0, then 16 doubling per level (level 3 needs 64),
     * capped at 65535 from level 13 on. With difference set it returns the gap to the next level,
     * or 65535 when both are capped. A level one above the first cached pair's level is cached in
     * the second pair, anything else in the first, so both levels a difference lookup needs stay
     * cached.
     */
    public static final int xpForLevel(int level, boolean difference) {
        if (difference) {
            int diff = xpForLevel(level + 1, false) - xpForLevel(level, false);
            return diff == 0 ? 65535 : diff;
        }
        if (level == levelCache[0]) {
            return levelCache[1];
        }
        if (level == levelCache[2]) {
            return levelCache[3];
        }
        int xp = level == 0 ? 8 : 16;
        for (int n = 0; n < level - 1; n++) {
            if (xp << 1 < 0) {
                xp = 65535;
                break;
            }
            xp <<= 1;
        }
        if (xp > 65535) {
            xp = 65535;
        }
        int slot = 0;
        if (level - 1 == levelCache[0]) {
            slot = 2;
        }
        levelCache[slot] = level;
        levelCache[slot + 1] = xp;
        return xp;
    }

    /**
     * Level 3 gives health 17, attack 14 and defense 9.
     */
    public static final short maxHealthForLevel(int level) {
        return (short) (5 + level * 4);
    }

    public static final short attackForLevel(int level) {
        return (short) (2 + level * 4);
    }

    public static final short defenseForLevel(int level) {
        return (short) (3 + level * 2);
    }

    /**
     * Raises the player's level by one, refills health to the new maximum, sets attack and defense
     * from the level curves, and sets score slot 46 to the new level's threshold, dropping any
     * points beyond it.
     */
    public void levelUp(boolean silent) {
        short level = ++playerData[49];
        playerData[18] = playerData[17] = maxHealthForLevel(level);
        playerData[44] = attackForLevel(level);
        playerData[45] = defenseForLevel(level);
        shownExp = xpForLevel(level, false);
        playerData[46] = (short) shownExp;
    }

    /**
     * Adds points to score slot 46, read as unsigned 16 bits. A total above 65535 sets the slot to
     * 65535 (stored as -1) with no HUD update. Otherwise the HUD timers restart and at most one
     * level is gained per call. Example: at level 1, 30 points plus 5 gives 35, past level 2's 32,
     * so levelUp runs and the score becomes 32.
     */
    public static final void addScore(int points) {
        if (points <= 0) {
            return;
        }
        if ((playerData[46] & 0xffff) + points > 65535) {
            playerData[46] = -1;
            return;
        }
        scoreTimer = 4000;
        hudTimer = 5000;
        shownScore += points;
        scoreDigits = String.valueOf(shownScore).length();
        playerData[46] += points;
        if ((playerData[46] & 0xffff) >= xpForLevel(playerData[49] + 1, false)) {
            game.levelUp(false);
        }
    }

    /**
     * Puts the item index into the first empty player slot from 55 to 60 and sets the item's room
     * to -1 (carried). A full inventory leaves the item in place and queues message -3. Returns
     * whether it was stored.
     */
    public static final boolean pickUp(int index) {
        boolean stored = false;
        for (short slot = 55; slot <= 60; slot++) {
            if (playerData[slot] == -1) {
                playerData[slot] = (short) index;
                stored = true;
                break;
            }
        }
        if (!stored) {
            queueMessage(-3);
        } else {
            sprites[index][2] = -1;
            queueMessage(index);
        }
        return stored;
    }

    /**
     * Takes an item out of the inventory by moving the last filled slot into its place, so filled
     * slots stay contiguous: dropping a from [a, b, c] leaves [c, b]. Without destroy the item is
     * placed next to the player as if the player spawned it; with destroy it is marked removed
     * (1000) and announced. An item not in the inventory is left alone.
     */
    public static final void dropItem(int index, boolean destroy) {
        short slot = -1;
        short last = -1;
        for (short n = 55; n <= 60; n++) {
            if (playerData[n] == index) {
                slot = n;
            }
            if (playerData[n] != -1) {
                last = n;
            }
        }
        if (slot != -1) {
            playerData[slot] = playerData[last];
            playerData[last] = -1;
            if (!destroy) {
                int previous = curSprite;
                short[] previousData = curSpriteData;
                curSprite = playerSprite;
                curSpriteData = playerData;
                spawnSprite(index, false, true);
                curSprite = previous;
                curSpriteData = previousData;
            } else {
                sprites[index][42] = 1000;
                queueMessage(index);
            }
        }
    }

    /**
     * Optionally announces the item, then runs its use trigger 40 with the item as current sprite;
     * returns whether the script ran.
     */
    public static final boolean useItem(int index, boolean announce) {
        if (announce) {
            queueMessage(index);
        }
        if (runTrigger(index, 40, false)) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 is never removed here; it sets gameOver instead. Any other sprite leaves its type
     * group, the group's last member taking its place or the group being freed when it was the
     * only member, and then its table slot is freed.
     */
    public static final void removeSprite(int index) {
        if (index == 0) {
            gameOver = true;
            return;
        }
        int group = 0;
        while (group < groupTypes.length) {
            if (groupTypes[group] != sprites[index][1]) {
                group++;
                continue;
            }
            short[] members = groupMembers[group];
            int length = members.length;
            if (length != 1) {
                for (int n = 0; n < length; n++) {
                    if ((members[n] & 0xff) == index) {
                        members[n] = members[length - 1];
                        groupMembers[group] = (short[]) resizeArray(groupMembers[group], length - 1);
                        break;
                    }
                }
                break;
            }
            groupMembers[group] = null;
            groupTypes[group] = 0;
            break;
        }
        sprites[index] = null;
        spriteCount--;
    }

    /**
     * Queues a HUD message. A sprite id becomes a key of animation * 256 plus the first frame of
     * its current action and direction, so animation 5 showing frame 3 gives 1283 and look-alike
     * items share a message; negative ids such as -2 and -3 are keys themselves. Sprites without
     * animation are ignored. A full queue drops its oldest entry, and an existing entry with the
     * same key is removed and queued again with a fresh 2048 timer.
     */
    public static final void queueMessage(int id) {
        if (id >= 0 && sprites[id][13] == -1) {
            return;
        }
        if (messageCount == 5) {
            removeMessage(0);
        }
        int key = id;
        if (id >= 0) {
            short[] sprite = sprites[id];
            if (sprite[13] == -1) {
                return;
            }
            short direction = sprite[12];
            if (sprite[13] == -1 || animData[sprite[13]].length < sprite[19]) {
                return;
            }
            byte[][] directions = animData[sprite[13]][sprite[19]];
            if (direction >= directions.length) {
                return;
            }
            int frame = directions[direction][0] & 0xff;
            key = (sprites[id][13] << 8) + frame;
        }
        for (int n = 0; n < 5; n++) {
            if (messageIds[n] == key) {
                removeMessage(n);
                queueMessage(id);
                return;
            }
            if ((messageIds[n] == -1 || messageTimers[n] <= 0) && (id < 0 || sprites[id] != null)) {
                messageIds[n] = key;
                messageTimers[n] = 2048;
                messageCount++;
                return;
            }
        }
    }

    /**
     * Shifts the entries after slot down by one up to the first -1, then clears the last one
     * moved. Example: [a, b, c, -1, -1] without slot 0 becomes [b, c, -1, -1, -1].
     */
    public static final void removeMessage(int slot) {
        int n;
        for (n = slot + 1; n < 5 && messageIds[n] != -1; n++) {
            messageIds[n - 1] = messageIds[n];
            messageTimers[n - 1] = messageTimers[n];
        }
        messageCount--;
        messageIds[n - 1] = -1;
    }

    /**
     * Default rule: an empty slot or a sprite of type 0 is hidden; the method is not final, so a
     * subclass may override it.
     */
    public boolean isSpriteHidden(int index) {
        if (sprites[index] != null && sprites[index][1] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on both ends.
     */
    public static final boolean inRange(int value, int min, int max) {
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }

    /**
     * Edges count, so boxes that only touch overlap: x 0 width 10 and x 10 overlap.
     */
    public static final boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
        if (x + width >= otherX && x <= otherX + otherWidth && y + height >= otherY && y <= otherY + otherHeight) {
            return true;
        }
        return false;
    }

    /**
     * Scales an unsigned 32-bit random value into 0 to bound - 1 by multiplying and keeping the
     * high 32 bits. Example: bound 10 maps half the range to 5; bound 0 always gives 0.
     */
    public static final int randInt(int bound) {
        return (int) ((RANDOM.nextInt() & 0xffffffffL) * bound >> 32);
    }

    /**
     * Interruption ends the sleep early without error.
     */
    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * Clamps the rectangle into the non-negative quadrant before clipping: a negative origin
     * shrinks the size by the same amount and negative sizes become 0. Example: x -5, width 20
     * becomes x 0, width 15.
     */
    public static final void setClipSafe(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * Remembers the rectangle so intersectClip can narrow it later.
     */
    public static final void setClipAndSave(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
        setClipSafe(graphics, x, y, width, height);
    }

    /**
     * Clips to the intersection of the remembered rectangle and the given one without updating the
     * remembered one; no overlap gives an empty clip.
     */
    public static final void intersectClip(Graphics graphics, int x, int y, int width, int height) {
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);
        setClipSafe(graphics, left, top, Math.min(clipX + clipW, x + width) - left, Math.min(clipY + clipH, y + height) - top);
    }

    /**
     * A reported clip height of exactly 144 is replaced by fullHeight.
     */
    public static final int clipHeightOf(Graphics graphics) {
        int height = graphics.getClipHeight();
        if (height == 144) {
            return fullHeight;
        }
        return height;
    }

    /**
     * Returns x, y, width and height for restoreClip, the height passed through clipHeightOf.
     */
    public static final int[] saveClip(Graphics graphics) {
        int[] rect = new int[4];
        rect[0] = graphics.getClipX();
        rect[1] = graphics.getClipY();
        rect[2] = graphics.getClipWidth();
        rect[3] = clipHeightOf(graphics);
        return rect;
    }

    public static final void restoreClip(Graphics graphics, int[] rect) {
        setClipSafe(graphics, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Grows or shrinks an array by copying into a new one of the same element type, found from the
     * class name's bracket count and type letter: "[S" gives short[], while "[[S" gives short[][]
     * whose inner arrays are shared. Only byte, int, long, short and String element types are
     * handled, and any 'L' type is rebuilt as String. Shrinking keeps the leading elements.
     */
    public static final Object resizeArray(Object array, int size) {
        Object resized = null;
        String name = array.getClass().getName();
        int depth = 1;
        int oldLength = 0;
        for (; name.charAt(depth) == '['; depth++) {}
        switch (name.charAt(depth)) {
            case 'B':
                if (depth == 1) {
                    resized = new byte[size];
                    oldLength = ((byte[]) array).length;
                    break;
                }
                resized = new byte[size][];
                oldLength = ((byte[][]) array).length;
                break;
            case 'I':
                if (depth == 1) {
                    resized = new int[size];
                    oldLength = ((int[]) array).length;
                    break;
                }
                resized = new int[size][];
                oldLength = ((int[][]) array).length;
                break;
            case 'J':
                if (depth == 1) {
                    resized = new long[size];
                    oldLength = ((long[]) array).length;
                    break;
                }
                resized = new long[size][];
                oldLength = ((long[][]) array).length;
                break;
            case 'L':
                if (depth == 1) {
                    resized = new String[size];
                    oldLength = ((String[]) array).length;
                    break;
                }
                resized = new String[size][];
                oldLength = ((String[][]) array).length;
                break;
            case 'S':
                if (depth == 1) {
                    resized = new short[size];
                    oldLength = ((short[]) array).length;
                    break;
                }
                resized = new short[size][];
                oldLength = ((short[][]) array).length;
                break;
            default:
                break;
        }
        System.arraycopy(array, 0, resized, 0, Math.min(oldLength, size));
        return resized;
    }

    /**
     * Splits text into at most 100 lines. With separator '\0' lines wrap at spaces by pixel width;
     * otherwise the separator forces a break and lines are limited by character count. A '|'
     * always forces a break. A line ends at the last space seen, unless a '|' or separator came
     * first, and the breaking character is skipped. Example with separator '\n' and a wide limit:
     * "ab cd|ef" gives "ab cd" and "ef".
     */
    public static final String[] wrapText(String text, char separator, int maxWidth, Font font) {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        int length = text.length();
        int lineCount = 0;
        String[] result = new String[100];
        boolean pixelWrap = separator == '\0';
        // Characters examined per line: maxWidth over the width of "i", times 4 outside pixel
        // mode, and at least 1.
        int maxChars = Math.max(maxWidth / font.stringWidth("i") * (pixelWrap ? 1 : 4), 1);
        char[] chars = text.toCharArray();
        int pos = 0;
        for (; length >= 0 && lineCount < 100; lineCount++) {
            int pixelWidth = 0;
            length = Math.min(maxChars, chars.length - pos);
            int breakPos = -1;
            int pipePos = -1;
            int spacePos = -1;
            if (length <= 0) {
                break;
            }
            int n = 0;
            char ch;
            // In pixel mode the scan stops once a space has been seen and the width passes
            // maxWidth.
            for (; n < length && breakPos == -1 && pipePos == -1 && (!pixelWrap || spacePos < 0 || pixelWidth <= maxWidth); pixelWidth += font.charWidth(ch), n++) {
                ch = chars[pos + n];
                if (ch == ' ') {
                    spacePos = n;
                } else if (pipePos == -1 && ch == '|') {
                    pipePos = n;
                } else if (!pixelWrap && breakPos == -1 && ch == separator) {
                    breakPos = n;
                } else if (breakPos == -1 && n == length - 1 && pos + length == chars.length) {
                    breakPos = n + 1;
                }
            }
            if (spacePos > -1) {
                length = spacePos;
            }
            if (pipePos > -1) {
                length = pipePos;
            }
            if (breakPos > -1) {
                length = breakPos;
            }
            // One character is skipped only when the line ended at a space, pipe or separator, so
            // text cut at the window edge loses nothing.
            int skip = spacePos == -1 && pipePos == -1 && breakPos == -1 ? 0 : 1;
            result[lineCount] = new String(chars, pos, length);
            pos += length + skip;
        }
        String[] lines = new String[lineCount];
        System.arraycopy(result, 0, lines, 0, lineCount);
        return lines;
    }

    /**
     * These tile helpers assume 8-pixel tiles: pixel 20 is tile 2, tile 5 starts at pixel 40, and
     * pixel 23 aligns down to 16.
     */
    public static final int tileFromPixel(int pixel) {
        return pixel >> 3;
    }

    public static final int pixelFromTile(int tile) {
        return tile << 3;
    }

    public static final int alignToTile(int pixel) {
        return pixel & ~7;
    }

    /**
     * Requests collection twice in a row.
     */
    public static final void collectGarbage() {
        System.gc();
        System.gc();
    }

    /**
     * Opens resource "/NAME.bin" through the MIDlet's class and reads its offset table. The first
     * little-endian int is the table size in bytes, which is also where entry 0 starts, so it
     * becomes offsets[0]; the other size / 4 - 1 ints follow. resourceEnd then equals the stream
     * position just past the table. Errors are swallowed and can leave the stream null or the
     * table partly read.
     */
    public static final void openSection(int section) {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceIndex = section;
            resourceStream = midlet.getClass().getResourceAsStream("/" + sectionNames[section] + ".bin");
            byte[] header = new byte[4];
            resourceStream.read(header);
            resourceEnd = readLittleEndianInt(header, 0);
            resourceOffsets = new int[resourceEnd >> 2];
            resourceOffsets[0] = resourceEnd;
            for (int n = 1; n < resourceOffsets.length; n++) {
                resourceStream.read(header);
                resourceOffsets[n] = readLittleEndianInt(header, 0);
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Closes the stream and marks no section open.
     */
    public static final void closeSection() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = null;
            resourceOffsets = null;
            resourceEnd = -1;
            resourceIndex = -1;
        } catch (Exception e) {}
    }

    /**
     * Reads one entry's bytes from a section in mode 0; other modes give an empty array. The
     * stream only moves forward, so an entry starting before the current position reopens the
     * section, and reading entries in increasing order avoids reopening. When the section had to
     * be opened for this call, the previously open one is reopened afterwards from its start.
     * Returns null if an error occurs before the array is made.
     */
    public static final byte[] readSectionBytes(int section, int entry, int mode) {
        byte[] data = null;
        System.gc();
        if (mode == 0) {
            try {
                boolean reopened = false;
                int previous = resourceIndex;
                if (resourceStream == null || resourceEnd == -1 || section != resourceIndex) {
                    closeSection();
                    openSection(section);
                    reopened = true;
                }
                // Example: just after opening with a 16-byte table, entry 2 spanning 120 to 200
                // skips 104 bytes, reads 80 and leaves resourceEnd at 200.
                int start = resourceOffsets[entry];
                int end = resourceOffsets[entry + 1];
                if (start < resourceEnd) {
                    closeSection();
                    openSection(section);
                }
                // InputStream skip and read may handle fewer bytes than asked, hence the loops.
                for (long skip = start - resourceEnd; skip > 0; skip -= resourceStream.skip(skip)) {}
                data = new byte[end - start];
                for (int read = 0; read < data.length; read += resourceStream.read(data, read, data.length - read)) {}
                resourceEnd = end;
                if (reopened) {
                    closeSection();
                    if (previous >= 0) {
                        openSection(previous);
                    }
                }
            } catch (Exception e) {}
            System.gc();
            return data;
        }
        return new byte[0];
    }

    /**
     * Example: bytes 16, 0, 0, 0 give 16.
     */
    public static final int readLittleEndianInt(byte[] buf, int offset) {
        return (buf[offset] & 0xff) + ((buf[offset + 1] & 0xff) << 8) + ((buf[offset + 2] & 0xff) << 16) + ((buf[offset + 3] & 0xff) << 24);
    }

    /**
     * Returns null when the bytes do not decode as an image.
     */
    public static final Image createImageFromBytes(byte[] data) {
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A MIDP record store stays open until closed as often as it was opened, so closing repeats
     * until the store reports it is not open; other errors are ignored and the close retried.
     */
    public static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        while (!closed) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {}
        }
    }

    /**
     * Returns an open, empty record store of that name. It first tries to delete the store,
     * ignoring failure such as the store still being open; if the opened store still has records,
     * every open handle is closed and deletion is tried again. Errors from that second attempt
     * propagate.
     */
    public static RecordStore openOrResetStore(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            closeStore(store);
            RecordStore.deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
        }
        return store;
    }

    /**
     * Opens the image section (5), sizes imageCache and imageUsed to its entry count and preloads
     * all images only when they fit under maxImages, otherwise leaving them to load on demand.
     * Progress is updated at images 0, 10, 20 and so on. Example: start 20, end 60 and 30 images
     * give 33 at image 10.
     */
    public static final void loadSprites(int stage, int startProgress, int endProgress) {
        openSection(5);
        // The section was just opened, so the count leaves it open for the loads below.
        int count = loadSectionCount(5);
        imageCache = new Image[count];
        imageUsed = new long[count];
        imageCount = 0;
        if (count <= maxImages) {
            for (int n = 0; n < count; n++) {
                loadImage(n);
                if (n % 10 == 0) {
                    loadProgress = startProgress + (endProgress - startProgress) * n / count;
                    requestRepaint();
                }
            }
        }
        closeSection();
    }

    public static final synchronized void loadImageEvicting(int index) {
        // drop the least recently used images until there is room
        while (imageCount >= maxImages) {
            long oldest = Long.MAX_VALUE;
            int victim = -1;
            for (int n = imageUsed.length - 1; n >= 0; n--) {
                if (imageCache[n] != null && oldest > imageUsed[n]) {
                    oldest = imageUsed[n];
                    victim = n;
                }
            }
            imageCount--;
            imageCache[victim] = null;
        }
        loadImage(index);
    }

    /**
     * Reads entry index of section 5 with the current resourceMode and caches it as an image
     * stamped with clockMillis; imageCount counts every non-empty read.
     */
    public static final void loadImage(int index) {
        byte[] data = readSectionBytes(5, index, resourceMode);
        if (data.length > 0) {
            imageCount++;
            imageCache[index] = createImageFromBytes(data);
            imageUsed[index] = clockMillis;
        }
    }

    /**
     * The sound and vibration hooks have empty bodies, so calls such as vibrate(80, 250) in
     * damageSprite have no effect here.
     */
    public static final void playSound(int id) {}

    public static final void vibrate(int strength, int duration) {}

    public static final void stopSound() {}

    /**
     * Requests a repaint and waits with serviceRepaints, which in MIDP blocks until pending paints
     * finish; returns false without painting while repaintBlocked is set.
     */
    public static final boolean requestRepaint() {
        if (!repaintBlocked) {
            game.repaint();
            game.serviceRepaints();
            return true;
        }
        return false;
    }
}
