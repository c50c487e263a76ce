package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The script VM of GameEngine, run as the level code is: runBytecodeAt on a table of 5-byte jumps. */
public class VmTest {
    ByteArrayOutputStream code;

    @Before
    public void reset() {
        // Loading an empty script before each test leaves the variables at 0, which checks such as
        // v3 == 0 rely on.
        GameEngine.loadScript(new byte[0], true);
        code = new ByteArrayOutputStream();
    }

    /**
     * Only the low 8 bits of each value are written.
     */
    VmTest b(int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            code.write(bytes[i]);
        }
        return this;
    }

    /**
     * Opcode 19 takes a 16-bit little-endian value; for example, -300 is written as 0xd4, 0xfe.
     */
    VmTest push(int value) {
        return b(19, value & 0xff, value >> 8 & 0xff);
    }

    /**
     * Five bytes: the opcode, then a 32-bit little-endian offset counted from the end of the
     * instruction.
     */
    VmTest jump32(int opcode, int offset) {
        return b(opcode, offset & 0xff, offset >> 8 & 0xff, offset >> 16 & 0xff, offset >> 24 & 0xff);
    }

    void run(int entry) {
        // Entry n is the nth 5-byte jump of the table at the start of the code.
        GameEngine.runBytecodeAt(code.toByteArray(), entry * 5);
    }

    @Test
    public void arithmeticAndLogic() {
        // (7 - 5) * 3 + 4 = 10, / 3 = 3; 12 & 10 = 8; 12 | 3 = 15; 6 ^ 3 = 5; ~0 = -1
        jump32(12, 0).push(7).push(5).b(1).push(3).b(33).push(4).b(0).b(23, 1).b(21, 1).push(3).b(34).b(23, 2)
                .push(12).push(10).b(2).b(23, 3).push(12).push(3).b(3).b(23, 4).push(6).push(3).b(4).b(23, 5)
                .push(0).b(5).b(23, 6).push(-300).b(23, 7).b(15);
        run(0);
        short[] v = GameEngine.variables;
        assertEquals(10, v[1]);
        assertEquals(3, v[2]);
        assertEquals(8, v[3]);
        assertEquals(15, v[4]);
        assertEquals(5, v[5]);
        assertEquals(-1, v[6]);
        assertEquals(-300, v[7]);
    }

    @Test
    public void comparisonsAndBoolVariables() {
        // 3 < 5, 5 <= 5, 5 >= 6, 6 > 5, 4 == 4 into bool variables 1..5; and, or, xor, not of them into 6..9
        jump32(12, 0).push(3).push(5).b(10).b(22, 1, 0).push(5).push(5).b(9).b(22, 2, 0).push(5).push(6).b(7).b(22, 3, 0)
                .push(6).push(5).b(8).b(22, 4, 0).push(4).push(4).b(6).b(22, 5, 0)
                .b(20, 1, 0).b(20, 3, 0).b(27).b(22, 6, 0).b(20, 1, 0).b(20, 3, 0).b(28).b(22, 7, 0)
                .b(20, 1, 0).b(20, 2, 0).b(29).b(22, 8, 0).b(20, 3, 0).b(30).b(22, 9, 0).b(15);
        run(0);
        boolean[] expected = {true, true, false, true, true, false, true, false, true};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("bool " + (i + 1), expected[i], bit(i + 1));
        }
    }

    /**
     * Bool variables are packed eight to a byte, low bit first; for example, index 9 is bit 1 of
     * byte 1.
     */
    static boolean bit(int index) {
        return (GameEngine.boolVariables[index >> 3] & 1 << (index & 7)) != 0;
    }

    @Test
    public void entryTableAndJumps() {
        // entry 1 counts variable 1 down from 3 with a backward jump, skips a store with a forward jump
        jump32(12, 5).jump32(12, 0).push(3).b(23, 1)
                .b(21, 1).push(0).b(8).b(17, 18)          // while (v1 > 0)
                .b(21, 1).push(1).b(1).b(23, 1)           //   v1 = v1 - 1
                .b(21, 2).push(1).b(0).b(23, 2)           //   v2 = v2 + 1
                .b(11, -26 & 0xff)                        // loop
                .push(-1).b(16, 5).push(9).b(23, 3)       // jumps over v3 = 9
                .push(0).jump32(31, 5).push(8).b(23, 4)  // does not jump: v4 = 8
                .b(15);
        // Entry 0 jumps 5 from its end at 5, and entry 1 jumps 0 from its end at 10, so both reach
        // the code at 10. The loop's 11 with -26 goes from its end at 41 back to the test at 15,
        // and 17 with 18 from 23 to 41.
        run(1);
        assertEquals(0, GameEngine.variables[1]);
        assertEquals(3, GameEngine.variables[2]);
        assertEquals(0, GameEngine.variables[3]);
        assertEquals(8, GameEngine.variables[4]);
    }

    @Test
    public void callsWithArgumentsAndLocals() {
        // v1 = add(20, 22) through a call with two arguments that returns a value and drops them
        jump32(12, 0).push(20).push(22).b(13, 3).b(23, 1).b(15)
                .b(36, -5 & 0xff).b(36, -4 & 0xff).b(0).b(39, 2);
        run(0);
        assertEquals(42, GameEngine.variables[1]);
        assertEquals(-1, GameEngine.stackTop);
    }

    @Test
    public void aStackUnderflowStopsTheScript() {
        // the script's frame holds three values: the fourth pop underflows and the rest of the script is not run
        jump32(12, 0).push(5).b(23, 1).b(23, 2).b(23, 2).b(23, 2).b(23, 2).push(7).b(23, 3).b(15);
        run(0);
        assertEquals(5, GameEngine.variables[1]);
        assertEquals(0, GameEngine.variables[3]);
    }
}
