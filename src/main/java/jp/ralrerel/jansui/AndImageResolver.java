/*
 * Maps asset file names to Android resource IDs, testing a fixed set of PNG names first and
 * passing any other name on to ImageResolver.resolve, so the two classes act as one lookup chain.
 */
package jp.ralrerel.jansui;

/**
 * Maps resource file names to Android resource IDs.
 */
class AndImageResolver {

  /**
   * The name must not be null, since equals is called on it. An unmatched name gets the fallback's
   * result, -1 when neither class knows it.
   */
  public static int resolve(String name) {
	// Matching is exact, including case and extension. For example, "AndBase.gif" matches no PNG
	// test here and goes to the fallback.
	return name.equals( "AndBase.png" ) ? R.drawable.andbase :
	  name.equals( "AndYBase1.png" ) ? R.drawable.andybase1 :
	  name.equals( "AndYBase2.png" ) ? R.drawable.andybase2 :
	  name.equals( "AndLabel2.png" ) ? R.drawable.andlabel2 :
	  name.equals( "AndLabel3.png" ) ? R.drawable.andlabel3 :
	  name.equals( "AndLabel4.png" ) ? R.drawable.andlabel4 :
	  name.equals( "AndEnter.png" ) ? R.drawable.andenter :
	  name.equals( "AndYLabel2.png" ) ? R.drawable.andylabel2 :
	  name.equals( "AndYEnter.png" ) ? R.drawable.andyenter :
	  name.equals( "AndYMini.png" ) ? R.drawable.andymini :

	// -i2x image assets
	  name.equals( "AndMGames-i2x.png") ? R.drawable.andmgames_i2x :
	  name.equals( "AndPlane-i2x.png") ? R.drawable.andplane_i2x :
	  name.equals( "AndSplash-i2x.png") ? R.drawable.andsplash_i2x :
	  name.equals( "AndUp-i2x.png") ? R.drawable.andup_i2x :
	  name.equals( "AndDown-i2x.png") ? R.drawable.anddown_i2x :
	  name.equals( "AndLeft-i2x.png") ? R.drawable.andleft_i2x :
	  name.equals( "AndRight-i2x.png") ? R.drawable.andright_i2x :
	  name.equals( "AndYUp-i2x.png") ? R.drawable.andyup_i2x :
	  name.equals( "AndYDown-i2x.png") ? R.drawable.andydown_i2x :
	  name.equals( "AndYLeft-i2x.png") ? R.drawable.andyleft_i2x :
	  name.equals( "AndYRight-i2x.png") ? R.drawable.andyright_i2x : ImageResolver.resolve( name );
  }

}
