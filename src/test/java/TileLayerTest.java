/*
 * Drives TileLayer animations over an empty Sprite: when a one-shot animation finishes, that a
 * looping one never does, and how frame indexes wrap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TileLayerTest {

    @Test
    public void animationThroughABlankSpritePlaysToItsEnd() {
        TileLayer layer = new TileLayer(new Sprite(), 0, 0);
        layer.setTile(12, 1);
        assertFalse(layer.isFinished());
        // A blank animation is one frame of one 66 ms tick.
        layer.update(50);
        assertFalse(layer.isFinished());
        layer.update(50);
        assertTrue(layer.isFinished());
    }

    @Test
    public void loopingAnimationKeepsPlaying() {
        TileLayer layer = new TileLayer(new Sprite(), 0, 0);
        layer.setTile(3, 0);
        // Even 100 seconds at once leaves this animation unfinished, since it loops.
        layer.update(100000);
        assertFalse(layer.isFinished());
    }

    @Test
    public void frameAtTheClipsCountWrapsToTheFirst() {
        TileLayer layer = new TileLayer(new Sprite(), 0, 0);
        layer.setTile(3, 0);
        // a blank clip has one frame
        assertEquals(0, layer.wrapFrame(1));
    }
}
