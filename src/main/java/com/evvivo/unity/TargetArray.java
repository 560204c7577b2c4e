package com.evvivo.unity;

import android.util.Log;

import java.util.ArrayList;

/**
 * This is a helper class to better manage recognized and tracked ImageTargets
 */
class TargetArray {

	private static final String TAG = "EvvivoUnityPlugin";
    private static final int MATRIX_SIZE = 16;
    private static final int SCALE_COMPONENT_COUNT = 3;

    /**
     * The name, id and matrix lists are parallel and share one index per target. The scale list
     * holds three entries per target.
     */
    private float[]                 mProjectionMatrix        = new float[MATRIX_SIZE];
	private ArrayList<float[]>      mModelViewMatrixArray    = new ArrayList<>();
	private ArrayList<Long>         mIdArray                 = new ArrayList<>();
    private ArrayList<String>       mTargetNamesArray        = new ArrayList<>();
    private ArrayList<Float>        mScaleArray              = new ArrayList<>();
	private float[]                 mCombinedModelViewMatrix = new float[0];
	private long[]                  mRawIdArray              = new long[0];
	private String                  mCombinedTargetNames     = "";

	/**
	 * This returns the names of the targets, separated by '||' into a string
	 * @return targets string
	 */
	String getTargetNames() {
        return mCombinedTargetNames;
    }

	/**
	 * The id array contains the unique id of the respective target
	 * @return ids long[]
	 */
	long[] getIdArray() {
        return mRawIdArray;
    }

	/**
	 * The projection matrix of the camera
	 * @return projection matrix
	 */
	float[] getProjectionMatrix() {
        return mProjectionMatrix;
    }

	/**
	 * Array containing all modelview matrices
	 * @return modelview array
	 */
	float[] getModelViewMatrixArray() {
		return mCombinedModelViewMatrix;
	}

	/**
	 * Number of targets in the target array
	 * @return size
	 */
	int size() {
		// This relies on bakeData running after every add and remove, and on clear resetting the
		// raw ids.
		return mRawIdArray.length;
	}

	/**
	 * Adds a target to the target array
	 */
	void addTarget(String targetName, long id, float[] projectionMatrix, float[] modelViewMatrix, float scaleX, float scaleY, float scaleZ) {
		mTargetNamesArray.add(targetName);
		mIdArray.add(id);
		// Every target shares one projection matrix, and the last call wins. The caller's array is
		// kept, not copied.
		mProjectionMatrix = projectionMatrix;
		mModelViewMatrixArray.add(modelViewMatrix);
        mScaleArray.add(scaleX);
        mScaleArray.add(scaleY);
        mScaleArray.add(scaleZ);

        bakeData();
	}

    /**
     * Returns the scale component of the target if found, or 1 otherwise
     * @param targetName the targets key
     * @param ID the targets actual id
     * @param scaleComponent the index of the scale component (0=x, 1=y, 2=z)
     * @return the scale component
     */
    float getTargetScale(String targetName, long ID, int scaleComponent) {
        int index = findTarget(targetName, ID);
        if (index != -1) {
            // Scales are stored three per target. For example, target 2 with component 1 (y) reads
            // element 7.
            return mScaleArray.get(index * SCALE_COMPONENT_COUNT + scaleComponent);
        }

        return 1;
    }

	/**
	 * Removes a target from the target array
	 */
	void removeTarget(String targetName, long ID) {
        int index = findTarget(targetName, ID);
        if (index == -1) {
            return;
        }

		mTargetNamesArray.remove(index);
		mIdArray.remove(index);
		mModelViewMatrixArray.remove(index);

        for (int i = 0; i < SCALE_COMPONENT_COUNT; i++) {
            // Each removal shifts the rest of the list left, so removing at the same position
            // three times drops x, y and z. For example, index 2 removes elements 6, 7 and 8.
            mScaleArray.remove(index * SCALE_COMPONENT_COUNT);
        }

        bakeData();
	}

	/**
     * Updates the modelview matrix and projection matrix of the target whose name and id match the given params.
     * @param targetName SDK target name
     * @param id SDK target ID
	 * @param projectionMatrix projection matrix
	 * @param modelViewMatrix modelview matrix
	 */
	void updateTarget(String targetName, long id, float[] projectionMatrix, float[] modelViewMatrix) {
		int i = findTarget(targetName, id);

		updateTarget(i, projectionMatrix, modelViewMatrix);
	}

	void updateTarget(int index, float[] projectionMatrix, float[] modelViewMatrix) {
		if (index >= 0 && index < mIdArray.size()) {
			mModelViewMatrixArray.set(index, modelViewMatrix);
			mProjectionMatrix = projectionMatrix;

			// This patches the flattened copy in place without rebaking, because names and ids are
			// unchanged. For example, index 1 overwrites floats 16 to 31.
			System.arraycopy(modelViewMatrix, 0, mCombinedModelViewMatrix, index * MATRIX_SIZE, MATRIX_SIZE);
		} else {
			Log.e(TAG, "updateTarget: invalid index: " + index);
		}
	}

	/**
	 * Clears the array of all targets
	 */
	void clear() {
		mTargetNamesArray.clear();
        mCombinedTargetNames = "";
		mIdArray.clear();
		mRawIdArray = new long[0];
		mModelViewMatrixArray.clear();
		mCombinedModelViewMatrix = new float[0];
		// The projection matrix is left as it is.
		mScaleArray.clear();
	}

	/*
	 * Returns the index of the target with the given name and id, or -1 if not found
	 */
	private int findTarget(String targetName, long id) {
		for (int i = 0; i < mIdArray.size(); i++) {

			// The Long is unboxed here, so this compares id values. A target matches only when
			// both its id and its name are equal.
			if (mIdArray.get(i) == id
					&& mTargetNamesArray.get(i).equals(targetName)) {
				return i;
			}
		}

		return -1;
	}

	/*
	 * Helper function to flatten the data into raw arrays
	 */
	private void bakeData() {
		StringBuilder targetNameBuilder = new StringBuilder();
		for (int i = 0; i < mTargetNamesArray.size(); i++) {
			if (i != 0) {
				// The separator goes only between names, so one target gives no separator and no
				// targets gives an empty string.
				targetNameBuilder.append("||");
			}
			targetNameBuilder.append(mTargetNamesArray.get(i));
		}
		mCombinedTargetNames = targetNameBuilder.toString();

        mRawIdArray = new long[mIdArray.size()];
        for (int i = 0; i < mIdArray.size(); i++) {
            mRawIdArray[i] = mIdArray.get(i);
        }

        mCombinedModelViewMatrix = new float[mModelViewMatrixArray.size() * MATRIX_SIZE];
        for (int i = 0; i < mModelViewMatrixArray.size(); i++) {
            System.arraycopy(mModelViewMatrixArray.get(i), 0, mCombinedModelViewMatrix, i * MATRIX_SIZE, MATRIX_SIZE);
        }
    }
}
