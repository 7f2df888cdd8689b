package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RulesTest {

    @Test
    public void genreLookupFindsId3v1NamesInAnyCase() {
        assertEquals(0, GenreLookup.lookup("Blues").id);
        assertEquals(8, GenreLookup.lookup("jAZZ").id);
        assertEquals(79, GenreLookup.lookup("Hard Rock").id);
        assertNull(GenreLookup.lookup("Ambient Drone"));
    }

    @Test
    public void circularBufferReadsInOrderAcrossTheWrap() {
        CircularBuffer buffer = new CircularBuffer(8);
        buffer.write(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6);
        byte[] out = new byte[8];
        assertEquals(4, buffer.read(out, 0, 4));
        buffer.write(new byte[]{7, 8, 9, 10, 11}, 0, 5);
        assertEquals(7, buffer.available());
        assertEquals(7, buffer.read(out, 1, 8));
        assertArrayEquals(new byte[]{1, 5, 6, 7, 8, 9, 10, 11}, out);
        assertEquals(0, buffer.available());
        buffer.write(out, 0, 3);
        buffer.clear();
        assertEquals(0, buffer.read(out, 0, 8));
    }
}
