/*
 * Looks up a fixed set of GIF names, one .mld name and three -i2x GIF names, returning the
 * matching resource ID, or -1 when none matches.
 */
package jp.ralrerel.jansui;

/**
 * Maps resource file names to Android resource IDs, or -1 if unknown.
 */
class ImageResolver {

  /**
   * AndImageResolver.resolve calls this as its fallback, so callers must check for -1 before using
   * the result.
   */
  public static int resolve(String name) {
	// "Main.mld" maps to R.raw, not R.drawable, so a result is not always an image.
	return name.equals( "Base.gif" ) ? R.drawable.base :
	  name.equals( "Batsu.gif" ) ? R.drawable.batsu : 
	  name.equals( "Congra.gif" ) ? R.drawable.congra :
	  name.equals( "Cpu.gif" ) ? R.drawable.cpu :
	  name.equals( "HaiAll.gif" ) ? R.drawable.haiall :
	  name.equals( "HaiPut.gif" ) ? R.drawable.haiput :
	  name.equals( "HaiPutU.gif" ) ? R.drawable.haiputu :
	  name.equals( "Icon48.gif" ) ? R.drawable.icon48 :
	  name.equals( "Left.gif" ) ? R.drawable.left :
	  name.equals( "Main.mld" ) ? R.raw.main :
	  name.equals( "MenuArrow.gif" ) ? R.drawable.menuarrow :
	  name.equals( "RightArrow.gif" ) ? R.drawable.rightarrow :
	  name.equals( "Score.gif" ) ? R.drawable.score :
	  name.equals( "Time.gif" ) ? R.drawable.time :
	  name.equals( "Title.gif" ) ? R.drawable.title :

	// -i2x image assets
	  name.equals( "HaiAll-i2x.gif") ? R.drawable.haiall_i2x :
	  name.equals( "HaiPut-i2x.gif") ? R.drawable.haiput_i2x :
	  name.equals( "HaiPutU-i2x.gif") ? R.drawable.haiputu_i2x :
	  -1;
  }

}
