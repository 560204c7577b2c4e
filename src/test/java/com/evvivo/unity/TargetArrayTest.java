/*
 * Builds a TargetArray directly, without the activity, and walks it through one scenario: removal
 * from the middle, a repeated removal, updates by index and by name and id, then clear. Each
 * matrix is filled with a single value, so any float read back from the flattened arrays shows
 * which target's slot it came from.
 */
package com.evvivo.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;

/**
 * The parallel lists of TargetArray stay aligned when a target leaves from the middle, and an
 * update by index patches the flattened matrices in place.
 */
public class TargetArrayTest extends BridgeTestSupport {
    /**
     * All 16 entries hold one value, so a single element identifies its target.
     */
    private static float[] matrix(float value) {
        float[] matrix = new float[16];
        Arrays.fill(matrix, value);
        return matrix;
    }

    @Test
    public void removingFromTheMiddleKeepsTargetsAlignedAndUpdatesGoByIndex() {
        TargetArray targets = new TargetArray();
        targets.addTarget("a", 1, matrix(0), matrix(1), 1, 2, 3);
        targets.addTarget("b", 2, matrix(0), matrix(2), 4, 5, 6);
        targets.addTarget("c", 3, matrix(0), matrix(3), 7, 8, 9);
        targets.removeTarget("b", 2);
        targets.removeTarget("b", 2); // no longer tracked: ignored

        // With b gone, a and c sit side by side, so the names, the ids and the matrices must all
        // have shifted down together.
        assertEquals("a||c", targets.getTargetNames());
        assertArrayEquals(new long[]{1, 3}, targets.getIdArray());
        float[] views = targets.getModelViewMatrixArray();
        // Two targets times 16 floats: index 15 ends a's slot and index 16 starts c's, so reading
        // 1 and 3 shows c moved into slot 1.
        assertEquals(32, views.length);
        assertEquals(1f, views[15], 0f);
        assertEquals(3f, views[16], 0f);
        assertEquals(7f, targets.getTargetScale("c", 3, 0), 0f);
        assertEquals(9f, targets.getTargetScale("c", 3, 2), 0f);
        // b's scales were 4, 5 and 6, so reading 1 shows that an untracked target answers 1 rather
        // than its old scale.
        assertEquals(1f, targets.getTargetScale("b", 2, 1), 0f);

        float[] projection = matrix(5);
        // Index 1 is now c, whose view slot starts at float 16, and a's slot at 0 stays untouched.
        targets.updateTarget(1, projection, matrix(4));
        targets.updateTarget(2, matrix(6), matrix(6)); // no such index: ignored
        assertEquals(4f, targets.getModelViewMatrixArray()[16], 0f);
        assertEquals(1f, targets.getModelViewMatrixArray()[0], 0f);
        // The projection is kept by reference, and the later clear leaves it in place.
        assertSame(projection, targets.getProjectionMatrix());
        // The name-and-id form finds a in slot 0, so float 0 changes from 1 to 8.
        targets.updateTarget("a", 1, projection, matrix(8));
        assertEquals(8f, targets.getModelViewMatrixArray()[0], 0f);

        targets.clear();
        assertEquals(0, targets.size());
        assertEquals("", targets.getTargetNames());
        assertSame(projection, targets.getProjectionMatrix());
    }
}
