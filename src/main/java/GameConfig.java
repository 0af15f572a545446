/**
 * Holds the game's settings as public static fields: title, identifiers, language lists, asset
 * naming, localized labels and screen size. Each label field is a comma-separated list with one
 * entry per language, in the order of languageCodes. load() assigns the same values the field
 * initializers already give, and does so only once until clear() runs. clear() nulls every string,
 * zeroes both sizes and resets the flag, so reading a field between clear() and the next load()
 * yields null or 0.
 */
public final class GameConfig {

	public static String version = "1.0.35";
	public static String title = "Star Wars - The Clone Wars";
	// game id
	public static String gameId = "swcw";
	public static String packageId = "swcw";
	// comma-separated language codes (en,de,es,fr,it)
	public static String languageCodes = "en,de,es,fr,it";
	public static String languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";

	public static String splashName = "splash";
	public static String imageExtension = ".png";

	// Comma-separated texts, one per language in the order of languageCodes.
	public static String pausedLabels = "Paused,Pausiert,En pausa,Pause,In pausa";
	public static String resumeLabels = "Resume,Weiter,Seguir,Retour,Riprendi";
	public static String exitLabels = "Exit,Been.,Salir,Quit.,Esci";
	public static String selectLabels = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";

	/**
	 * Five messages joined by commas, one per language like the labels above; none contains a
	 * comma itself, and an added comma inside a message would shift every later language's entry.
	 */
	public static String unplayableMessage = "The game is not playable in this mode. Please rotate your display.,"
			+ "In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,"
			+ "No es posible jugar en este modo. Por favor cambia a vista normal.,"
			+ "Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,"
			+ "Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";

	/**
	 * Landscape default of 320 by 240, which load() writes again.
	 */
	public static int screenWidth = 320;
	public static int screenHeight = 240;

	// Whether load() has run.
	private static boolean initialized = false;

	/**
	 * Restores every field after clear(); a second call before clear() returns at once without
	 * touching values changed in between.
	 */
	public static void load() {
		if (initialized) {
			return;
		}
		initialized = true;
		languageCodes = "en,de,es,fr,it";
		languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
		screenWidth = 320;
		screenHeight = 240;
		imageExtension = ".png";
		version = "1.0.35";
		gameId = "swcw";
		pausedLabels = "Paused,Pausiert,En pausa,Pause,In pausa";
		resumeLabels = "Resume,Weiter,Seguir,Retour,Riprendi";
		unplayableMessage = "The game is not playable in this mode. Please rotate your display.,"
				+ "In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,"
				+ "No es posible jugar en este modo. Por favor cambia a vista normal.,"
				+ "Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,"
				+ "Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
		splashName = "splash";
		exitLabels = "Exit,Been.,Salir,Quit.,Esci";
		title = "Star Wars - The Clone Wars";
		packageId = "swcw";
		selectLabels = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
	}

	/**
	 * Does not reset to defaults but empties everything; only a following load() makes the fields
	 * usable again.
	 */
	public static void clear() {
		version = null;
		title = null;
		gameId = null;
		packageId = null;
		languageCodes = null;
		languageNames = null;
		splashName = null;
		imageExtension = null;
		pausedLabels = null;
		resumeLabels = null;
		exitLabels = null;
		selectLabels = null;
		unplayableMessage = null;
		screenWidth = 0;
		screenHeight = 0;
		// Clearing the flag is what lets the next load() pass its early return.
		initialized = false;
	}
}
