/*
 * Calls the game's rules directly on sprite arrays built here: damage and death, experience and
 * levels, collision with tiles and sprites, saving and loading, and the inventory. The game
 * started in its main menu stays alive, because getCollision is an instance method and the game's
 * own statics are used. Each test sets the shared GameEngine and GameScreen statics it needs
 * (sprites, playerData, curSprite, the map) itself, overwriting the idle game's state. The tests
 * therefore do not rely on each other's order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that walking and fighting rest on, called on sprites set up here while the game waits in its menu. */
public class RulesTest {
    /**
     * The tests begin only once the menu shows, with no level in play.
     */
    @BeforeClass
    public static void startInTheMenu() throws Exception {
        Emulator.start();
        Emulator.menu();
    }

    /**
     * Fields from 20 upward start at -1, so [42] is -1, as Emulator.sprite expects of a sprite
     * still in the game. [23] is then set back to 0, the value at which the collision test finds
     * another sprite solid. Health [17] and its maximum [18] both start at 10.
     */
    static short[] sprite(int index, int type, int x, int y) {
        short[] sprite = new short[61];
        for (int i = 20; i < sprite.length; i++) {
            sprite[i] = -1;
        }
        sprite[1] = (short) type;
        sprite[3] = (short) x;
        sprite[4] = (short) y;
        sprite[9] = 16;
        sprite[10] = 16;
        sprite[17] = sprite[18] = 10;
        sprite[23] = 0;
        sprite[25] = 0;
        GameEngine.sprites[index] = sprite;
        return sprite;
    }

    @Test
    public void damageLessDefenceAndDeath() {
        GameEngine.sprites = new short[4][];
        GameEngine.playerSprite = 0;
        GameEngine.playerData = sprite(0, 1, 40, 40);
        GameEngine.playerData[45] = 3;
        short[] enemy = sprite(1, 3, 60, 40);
        enemy[45] = 3;
        short[] thing = sprite(2, 2, 80, 40);
        GameEngine.curSprite = 0;
        GameEngine.curSpriteData = GameEngine.playerData;
        // The player strikes with 5 against the enemy's defence of 3, so 10 - (5 - 3) = 8.
        GameEngine.damageSprite(1, 5, false);
        assertEquals(8, enemy[17]);
        // An attack of 2 against a defence of 3 leaves the health at 8.
        GameEngine.damageSprite(1, 2, false);
        assertEquals("an attack below the defence does nothing", 8, enemy[17]);
        GameEngine.curSprite = 1;
        GameEngine.curSpriteData = enemy;
        // The enemy strikes with 2 against the player's defence of 3, yet the health goes from 10
        // to 9.
        GameEngine.damageSprite(0, 2, false);
        assertEquals("the player always loses at least 1", 9, GameEngine.playerData[17]);
        GameEngine.curSprite = 0;
        GameEngine.curSpriteData = GameEngine.playerData;
        // An attack of 20 takes the enemy past zero: it gets 1001 in [20] and keeps -1 in [42]
        // while dying. The type 2 sprite instead gets 0 in [42] straight away.
        GameEngine.damageSprite(1, 20, false);
        assertEquals("an enemy dies through its dying animation", 1001, enemy[20]);
        assertEquals(-1, enemy[42]);
        GameEngine.damageSprite(2, 20, false);
        assertEquals("other sprites are taken away at once, by their killer", 0, thing[42]);
    }

    @Test
    public void pointsAndLevels() {
        // Each level is asked twice, going down from 4, so a second call must return the same
        // value as the first. The values double from 8.
        int[] needed = {8, 16, 32, 64, 128};
        for (int level = 4; level >= 0; level--) {
            assertEquals(needed[level], GameEngine.xpForLevel(level, false));
            assertEquals(needed[level], GameEngine.xpForLevel(level, false));
        }
        assertEquals(16, GameEngine.xpForLevel(1, true));
        // Level 30 would need far more, but the result stops at 65535.
        assertEquals(65535, GameEngine.xpForLevel(30, false));
        GameEngine.sprites = new short[1][];
        GameEngine.playerSprite = 0;
        GameEngine.playerData = sprite(0, 1, 40, 40);
        GameEngine.playerData[49] = 0;
        // [49] holds the level and [46] the experience. addScore(5) takes [46] from 8 to 13 and
        // shownScore up by 5, addScore(0) changes neither, and [49] is still 0 straight after.
        GameEngine.playerData[46] = 8;
        int score = GameEngine.shownScore;
        GameEngine.addScore(5);
        GameEngine.addScore(0);
        assertEquals(13, GameEngine.playerData[46]);
        assertEquals(0, GameEngine.playerData[49]);
        assertEquals(score + 5, GameEngine.shownScore);
        GameEngine.playerData[49] = 20;
        // 65530 + 10 = 65540, which is past the 16-bit range. The assert reads the field unsigned,
        // so it expects 65535.
        GameEngine.playerData[46] = (short) 65530;
        GameEngine.addScore(10);
        assertEquals("experience past 32767 stops at the top, not wrapped", 65535, GameEngine.playerData[46] & 0xffff);
    }

    @Test
    public void wallsBlockEveryoneWaterOnlyEnemiesSpritesBlockTooWhenSolid() {
        GameScreen game = Emulator.game();
        // Builds a 10 by 10 map of 8-pixel tiles, exactly the size of the view, with the camera at
        // 0,0.
        GameScreen.tileSize = 8;
        GameScreen.tileFlags = new byte[]{(byte) 0x80, 0x00, (byte) 0x81};
        GameScreen.mapTilesX = 10;
        GameScreen.mapTilesY = 10;
        GameScreen.mapWidth = GameScreen.viewWidth = 80;
        GameScreen.mapHeight = GameScreen.viewHeight = 80;
        GameScreen.cameraX = GameScreen.cameraY = 0;
        // The tiles follow 9 leading bytes, row by row. The border is value 1, and value 2 sits at
        // column 6 of rows 4 and 5, which is pixels 48 to 55 across and 32 to 47 down.
        byte[] map = new byte[9 + 100];
        for (int i = 0; i < 10; i++) {
            map[9 + i] = map[9 + 90 + i] = map[9 + i * 10] = map[9 + i * 10 + 9] = 1;
        }
        map[9 + 4 * 10 + 6] = 2;
        map[9 + 5 * 10 + 6] = 2;
        GameScreen.levelData = map;
        GameScreen.cachedIndex = -1;
        GameEngine.sprites = new short[3][];
        GameEngine.playerSprite = 0;
        short[] player = GameEngine.playerData = sprite(0, 1, 40, 36);
        // [11] is the facing, coded as in Emulator.approach: up 0, right 2, down 4, left 6. The
        // player faces right here, left at x 16 below, and down for the sprite check.
        player[11] = 2;
        GameEngine.visibleSprites = new short[0];
        GameEngine.curSprite = 0;
        GameEngine.curSpriteData = player;
        assertEquals(0, game.getCollision(39, 36) & 0x80);
        assertEquals("water does not stop the player", 0, game.getCollision(41, 36) & 0x80);
        player[3] = 16;
        player[11] = 6;
        assertEquals("the wall at the left stops the player", 0x80 | 2, game.getCollision(15, 36));
        short[] enemy = sprite(1, 3, 40, 36);
        GameEngine.curSprite = 1;
        GameEngine.curSpriteData = enemy;
        assertEquals("water stops an enemy", 0x80 | 1, game.getCollision(41, 36));
        GameEngine.curSprite = 0;
        GameEngine.curSpriteData = player;
        player[3] = 40;
        player[11] = 4;
        // The other sprite stands 10 pixels below the player and is listed in visibleSprites. With
        // [23] at 0 it blocks, giving 132 = 0x80 | 4; with [23] at 1 it no longer does.
        short[] other = sprite(2, 2, 40, 46);
        GameEngine.visibleSprites = new short[]{2};
        assertEquals("a solid sprite stops the player", 132, game.getCollision(40, 37));
        other[23] = 1;
        assertEquals(0, game.getCollision(40, 37) & 0x80);
    }

    @Test
    public void aSaveLoadsBackLevelRoomVariablesPlayerAndItems() throws Exception {
        GameEngine.sprites = new short[10][];
        GameEngine.playerSprite = 0;
        short[] player = GameEngine.playerData = sprite(0, 1, 40, 40);
        GameEngine.spriteCount = 1;
        for (int slot = 55; slot <= 60; slot++) {
            player[slot] = -1;
        }
        // The carried item is template 3 (259 = 256 + 3, as ContinueTest counts templates). It
        // sits in room -1, where pickUp puts taken items, and is referenced from the first
        // inventory slot [55].
        short[] item = sprite(3, 4, 0, 0);
        item[0] = 259;
        item[2] = -1;
        player[55] = 3;
        // The save stores spawnPoint, 70,80 facing 2, as the player's place, while the live player
        // stays at 40,40.
        GameEngine.spawnPoint[0] = 70;
        GameEngine.spawnPoint[1] = 80;
        GameEngine.spawnPoint[2] = 2;
        GameEngine.variables = new short[256];
        GameEngine.boolVariables = new byte[256];
        GameEngine.variables[7] = -1234;
        GameEngine.setBoolVariable(30, true);
        GameScreen.levelIndex = 1;
        GameScreen.currentRoom = 1;
        GameScreen.saveGame(0);
        assertEquals(true, GameScreen.hasSave);
        assertEquals("saving puts the player back only in the save", 40, player[3]);
        GameScreen.levelIndex = 0;
        GameScreen.currentRoom = 0;
        GameEngine.variables = new short[256];
        GameEngine.boolVariables = new byte[256];
        // Level, room, variables and sprites are all reset before loading, so every assert after
        // this shows a value that came from the store.
        GameEngine.sprites = new short[10][];
        short[][] items = new short[6][];
        // loadGame returns 0 and puts the carried item sprites into the array, here one with
        // template 259 and nothing after it.
        assertEquals(0, GameScreen.loadGame(items));
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(1, GameScreen.currentRoom);
        assertEquals(-1234, GameEngine.variables[7]);
        assertEquals(true, GameEngine.getBoolVariable(30));
        assertEquals(70, GameEngine.playerData[3]);
        assertEquals(80, GameEngine.playerData[4]);
        assertEquals(2, GameEngine.playerData[11]);
        assertEquals(3, GameEngine.playerData[55]);
        assertEquals(259, items[0][0]);
        assertEquals(null, items[1]);
        // a new game clears the save: nothing to continue
        GameScreen.saveGame(3);
        assertEquals(false, GameScreen.hasSave);
        // With no save, loadGame returns -1, here with a null array.
        assertEquals(-1, GameScreen.loadGame((short[][]) null));
    }

    @Test
    public void theInventoryHoldsSixItemsAndClosesUpWhenOneGoes() {
        // Seven type 4 items lie in room 0 with [13] at -1, one more than the six inventory slots
        // [55] to [60].
        GameEngine.sprites = new short[9][];
        GameEngine.playerSprite = 0;
        short[] player = GameEngine.playerData = sprite(0, 1, 40, 40);
        for (int slot = 55; slot <= 60; slot++) {
            player[slot] = -1;
        }
        for (int i = 1; i <= 7; i++) {
            short[] item = sprite(i, 4, 10 * i, 20);
            item[2] = 0;
            item[13] = -1;
        }
        for (int i = 1; i <= 6; i++) {
            // Each item picked up moves to room -1. The six items fill the slots in order.
            assertEquals(true, GameEngine.pickUp(i));
            assertEquals(-1, GameEngine.sprites[i][2]);
        }
        assertEquals("a seventh does not fit", false, GameEngine.pickUp(7));
        assertEquals(0, GameEngine.sprites[7][2]);
        assertEquals(true, ScriptedPlayTest.notice(-3));
        // Item 2 was in the second slot [56]. Dropping it moves the last item, 6, into that slot
        // instead of shifting the others, and leaves [60] at -1.
        GameEngine.dropItem(2, true);
        assertEquals("the last item fills the gap", 6, player[56]);
        assertEquals(-1, player[60]);
        assertEquals("a used-up item is taken away", 1000, GameEngine.sprites[2][42]);
        assertEquals("an item without a use script is not used", false, GameEngine.useItem(3, false));
    }
}
