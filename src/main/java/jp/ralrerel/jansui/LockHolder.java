/*
 * One shared monitor; GameCanvas holds it while it changes its begin depth and clip stack.
 */
package jp.ralrerel.jansui;

/**
 * The lock the game thread and the input thread take around drawing.
 */
class LockHolder {

	static final Object lock = new Object();
}
