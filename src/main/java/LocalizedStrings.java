/**
 * Holds user-facing texts and file name parts as public static strings, each list giving one
 * comma-separated entry per language. The field initializers and initOnce assign the same values.
 * resetInit sets every field to null and clears the flag, so the next initOnce restores them.
 * Between the two calls, readers see null. Because the fields are public and not final, a value
 * changed from outside stays until resetInit and then initOnce run; initOnce alone returns early
 * and keeps it.
 */
public final class LocalizedStrings {
    /**
     * The five codes fix the language order, and each label list below has five entries in that
     * same order.
     */
    public static String languageCodes = "en,de,es,fr,it";
    public static String languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
    public static String exitLabels = "Exit,Been.,Salir,Quit.,Esci";
    /**
     * None of the five messages contains a comma, so each still counts as one entry; a comma
     * inside a message would shift the later entries.
     */
    public static String unplayableMessages = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
    public static String demoTitle = "DEMO SW TFU";
    public static String splashName = "splash";
    public static String pausedLabels = "Paused,Pausiert,En pausa,Pause,In pausa";
    public static String swfExtensionBase = "swfb";
    public static String selectLabels = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
    public static String pngExtension = ".png";
    public static String resumeLabels = "Resume,Weiter,Seguir,Retour,Riprendi";
    /**
     * Holds the same value as swfExtensionBase.
     */
    public static String swfExtensionAlt = "swfb";
    private static boolean initialized = false;

    public static void initOnce() {
        // A second call does nothing until resetInit clears the flag.
        if (initialized) return;
        initialized = true;
        languageCodes = "en,de,es,fr,it";
        languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";
        exitLabels = "Exit,Been.,Salir,Quit.,Esci";
        unplayableMessages = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
        demoTitle = "DEMO SW TFU";
        splashName = "splash";
        pausedLabels = "Paused,Pausiert,En pausa,Pause,In pausa";
        swfExtensionBase = "swfb";
        selectLabels = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
        pngExtension = ".png";
        resumeLabels = "Resume,Weiter,Seguir,Retour,Riprendi";
        swfExtensionAlt = "swfb";
    }

    public static void resetInit() {
        languageCodes = null;
        languageNames = null;
        exitLabels = null;
        unplayableMessages = null;
        demoTitle = null;
        splashName = null;
        pausedLabels = null;
        swfExtensionBase = null;
        selectLabels = null;
        pngExtension = null;
        resumeLabels = null;
        swfExtensionAlt = null;
        initialized = false;
    }
}
