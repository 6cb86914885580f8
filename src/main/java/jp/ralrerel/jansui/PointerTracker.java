package jp.ralrerel.jansui;

import android.view.MotionEvent;

/**
 * Tracks up to four touch pointers and keeps each one in a fixed slot.
 */
class PointerTracker {

	private final int mMaxFingers = 4;
	private int[] mPointerIds = new int[mMaxFingers];
	private int mPointerCount;
	private int mPointerIndex;
	private int mChangedPointerId; // the ID of the finger that made the current action
	private int mActionType; // the masked action, with POINTER_DOWN/UP folded into DOWN/UP
	private MotionEvent me;

	public PointerTracker() {
	  freeAllSlots();
	}

	private void freeAllSlots() {
	  for ( int i=0; i<mMaxFingers; i++ ) {
		// -1 marks a free slot.
		mPointerIds[ i ] = -1;
	  }
	}

	public int getPointerCount() {
	  return mPointerCount;
	}

	/**
	 * Returns the "pointer" index in a coordinate array for a tracked slot.
	 *
	 * @param slot
	 *            The slot in mPointerIds.
	 * @return The index of the pointer data for that slot, or 0 if not found.
	 */
	private int findPointerIndex(int slot) {
	  for ( int i=0; i<mPointerCount; i++ ) {
		// An empty slot (-1) matches no pointer, so the lookup falls back to index 0.
		if ( me.getPointerId(i) == mPointerIds[ slot ] ) return i;
	  }
	  return 0;
	}

	public int handleEvent(MotionEvent me) {

		this.me = me;

		// Only POINTER_DOWN and POINTER_UP carry a nonzero index here; for other actions this
		// decodes to 0.
		mPointerIndex = (me.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>
		  MotionEvent.ACTION_POINTER_ID_SHIFT; // the index of the pointer that made the current action
				
		mActionType = me.getAction() & MotionEvent.ACTION_MASK;
		switch (mActionType) {
		case MotionEvent.ACTION_POINTER_DOWN:
		  mActionType = MotionEvent.ACTION_DOWN;
		  break;
		case MotionEvent.ACTION_POINTER_UP:
		  mActionType = MotionEvent.ACTION_UP;
		  break;
		}

		// sanity check
		if ( me.getPointerCount() > mMaxFingers ) return 3; // too many pointers

		// Reached only with at most four pointers; above that, handleEvent has already returned 3
		// without touching the count or the slots.
		mPointerCount = me.getPointerCount(); // number of active pointers
		mChangedPointerId = me.getPointerId( mPointerIndex ); // ID of the finger that made the current action

		switch ( mActionType ) {

		case MotionEvent.ACTION_DOWN:
		  for ( int i=0; i<mMaxFingers; i++ ) {
			// Takes the lowest free slot, so a new finger can fill the gap an earlier finger left
			// when it lifted.
			if ( mPointerIds[ i ] == -1 ) {
			  mPointerIds[ i ] = mChangedPointerId;
			  break;
			}
		  }
		  break;

		case MotionEvent.ACTION_CANCEL: // the gesture ends for every finger
		  freeAllSlots();
		  break;

		}

		return mActionType;
	}

	public void updateCoordinates( float[] x, float[] y ) {
		// x and y need an entry for each slot and are filled by slot, so a finger keeps its array
		// position while others lift. A free slot's entries are left as they are.
		for ( int i=0; i<mMaxFingers; i++ ) {
		  if ( mPointerIds[ i ] == -1 ) continue;
		  x[i] = me.getX(findPointerIndex( i ));
		  y[i] = me.getY(findPointerIndex( i ));
		}

		switch ( mActionType ) {

		// The slot is freed only after coordinates are read, so the lifting finger's last position
		// is still reported for this event.
		case MotionEvent.ACTION_UP:
		  for ( int i=0; i<mMaxFingers; i++ ) {
			if ( mPointerIds[ i ] == mChangedPointerId ) {
			  mPointerIds[ i ] = -1;
			  break;
			}
		  }
		  // An UP event still counts the lifting pointer, so 1 means none remain.
		  if ( mPointerCount == 1 ) { // reset all if no pointers remain
			freeAllSlots();
		  }
		  break;

		}
	}

	/**
	 * Once updateCoordinates has freed the slot on an UP, the ID is no longer found and this
	 * returns 0.
	 */
	public int findChangedSlot() {
	  for ( int i=0; i < mMaxFingers; i++ ) {
		if ( mChangedPointerId == mPointerIds[ i ] ) return i;
	  }
	  return 0;
	}

}
