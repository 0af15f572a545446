#!/usr/bin/env python3
"""Writes the resources that the catalog MIDlet reads with getResourceAsStream.

Run it from anywhere: `python3 make_resources.py`. It writes, into the folder it lives in:

  dbmeta      table layout: 3 ignored bytes, u8 number of tables in /db, u8 number of tables in
              /dbgame (0); per table u8 field count, one s8 width per field, u16 record count;
              then one s32 load word per table (0 = load with /db).
  db          table data: 4 ignored bytes; per table u16 length and the data, stored column by
              column (field 0 of every record, then field 1, ...), values big-endian.
                0 screens       [kind | title << 8, animated, panel] per screen id (see screen())
                1 actions       [screen, action, packed entry] (see action() and entry())
                2 script starts [first row in table 3] per script (target 40 + script number)
                3 script rows   [packed entry]; the last row of a script must be unconditional
                4 screen items  [screen, slot, action]: soft keys and menu items (see item())
                5 label masks   one mask per label 0..87
                6 outfit masks  one mask per outfit 0..42
                7 sound masks   one mask per sound slot 0..2
              A mask of 0xFF reads as -1: the item is loaded for every non-zero load mask.
  fnt         fonts: 3 ignored bytes, s8 bitmap glyph sets (1); per glyph set 2 ignored bytes,
              a glyph table of glyph ids, a glyph table of shadow glyph ids, and one s8 0 (no
              per-language overrides) per language of the JAD (5); then s8 style count (8); per
              style 2 ignored bytes, s16 size and the definition: styles 0-6 a 7-byte system
              font [0, face|style|size, R, G, B, letter spacing, y offset], style 7 the 15-byte
              bitmap font definition (tag_font_definition()) followed by a glyph table of
              advances. A glyph table: s16 value count, s8 range count, per range s16 first
              char, s16 last char, one s8 per char (-1 no glyph, -2 missing glyph).
  vdswen, vdswde, vdswes, vdswfr, vdswit
              labels of one language: 3 ignored bytes, u16 count; per label u16 index, u16 L,
              then L bytes that are a DataInput.readUTF record (u16 n + n bytes, L = n + 2).
              Every file holds the same indexes 0..87 in ascending order. '|' breaks a line.
  outfits     sprites: 3 ignored bytes, u16 frame count; per frame u8 mode, u16 source image;
              u16 outfit count (43), 1 ignored byte; per outfit a 13-byte header (u16 palette,
              u8 anchor, u8 step time, s16 dx, s16 dy, u16 width, u16 height, u8 special),
              u16 step count (0), u16 frame ref count, u16 frame per ref; then u16 palette
              count; per palette u16 colour count, RGB bytes, u16 alpha block size (0).
              Outfits 40 and 41 are the bitmap font's glyph and shadow sheets (6 x 12 tiles).
  images      pixels: 5 ignored bytes; per frame, in frame order, u16 width, u16 height and
              one palette index per pixel, row by row (index 0 is transparent).
  audio       sounds: 3 ignored bytes, u8 entry count; per entry bool present, then bool loop,
              u8 lane, u8 format (1 audio/midi, 2 audio/x-wav, 3 audio/mpeg), u8 priority,
              bool (unused), s8 link (-1 = own data), and for own data s32 length + bytes.
              Slot 0 holds the main menu's music: a looping 1 s WAV tune on lane 1.
  $check      label layout checks for the *787# self check: per record s16 label, s8 count,
              count x (s8 flags, u8 layout id, s8 font, +1 byte if flags != 0); ends with -1.
              Layout ids are those of ScreenLayoutConfig.TEXT_LIMITS_* (see CHECKS).
  splash-thq.png, splash-game.png
              the publisher and game splash pictures (paths as loadPublisherSplash and
              loadGameSplash give them): plain placeholder PNGs.

To add a screen, an action, a soft key or menu item, or a script row, use screen(), action(),
item() or append to SCRIPT_STARTS and SCRIPT_ROWS below; to change a text, edit LABELS (one tuple
per label, in the order en, de, es, fr, it).
"""

import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LANGUAGES = ("en", "de", "es", "fr", "it")
MASK_ALL = 0xFF


# ---------------------------------------------------------------------------------------------
# Tables (/dbmeta + /db)

def entry(target=0, command=0, condition=0):
    """Packs an action or script entry: condition bits 0-7 (bit 7 negates), command bits 8-15,
    target bits 16-31 (0 stay, -1 root, -2 run selected item, -3 consumed, -4 back,
    1..39 screen, 40+ script)."""
    return (target << 16) | (command << 8) | condition


def panel(slot, text=0):
    """Table 0 field 2 for a screen with a text panel: slot 0..4 (0 content, 1 title, 2 text,
    3 info, 4 scrolling content); text 0 takes getDisplayText(), n > 0 takes label 86 + n."""
    return 1 | (slot << 8) | (text << 16)


# Table 0, one row per screen id: [kind | title label (or transition) << 8, animated (1 = repaint
# each frame), panel]. Kinds: 1 splash stages, 2 sound prompt, 3 list, 4 text panel, 5 catalog
# grid, 6 question, 7 loading (transition 1 applies the chosen language, 2 loads the catalog),
# 8 options of the selected catalog item, 9 the selected item's description.
SCREENS = [[0, 0, 0] for _ in range(40)]


def screen(sid, kind, param=0, text_panel=0):
    SCREENS[sid] = [kind | param << 8, 0, text_panel]


# Table 1: [screen, action, entry]: what an action (a menu item, a soft key, -key for a key,
# 53/55 for a finished loading transition) does on that screen.
ACTIONS = []


def action(sid, act, target=0, command=0, condition=0):
    ACTIONS.append([sid, act, entry(target, command, condition)])


# Table 4: [screen, slot, action]: slots 0-5 are the soft keys (0 left, 1 right, 5 select),
# 6 a menu item, 7 + r a menu item shown only for catalog row r.
ITEMS = []


def item(sid, slot, act):
    ITEMS.append([sid, slot, act])


def soft_keys(sid, left, right=None):
    item(sid, 0, left)
    item(sid, 5, left)
    if right is not None:
        item(sid, 1, right)


SELECT, BACK, YES, NO = 9, 10, 11, 12
CATALOG, OPTIONS, HELP, ABOUT, EXIT, SOUND, MORE_GAMES, INFO, CONNECT = 4, 5, 6, 7, 8, 23, 24, 42, 72

# 0 main menu
screen(0, 3, 67)
for a in (CATALOG, OPTIONS, HELP, ABOUT, MORE_GAMES, EXIT):
    item(0, 6, a)
soft_keys(0, SELECT, EXIT)
action(0, SELECT, target=-2)
action(0, CATALOG, target=7)
action(0, OPTIONS, command=5)
action(0, HELP, command=6)
action(0, ABOUT, command=7)
action(0, MORE_GAMES, command=24)
action(0, EXIT, target=5)
# 1 the two splash stages
screen(1, 1)
# 2 language list (first start)
screen(2, 3, 16)
soft_keys(2, SELECT)
action(2, SELECT, target=6)
# 3 sound prompt
screen(3, 2)
soft_keys(3, YES, NO)
action(3, YES, target=-1, command=17)
action(3, NO, target=-1, command=18)
# 4 options
screen(4, 3, OPTIONS)
item(4, 6, SOUND)
soft_keys(4, SELECT, BACK)
action(4, SELECT, target=-2)
action(4, SOUND, command=11)
action(4, BACK, target=-4)
# 5 exit question
screen(5, 6, 26)
soft_keys(5, YES, NO)
action(5, YES, command=8)
action(5, NO, target=-4)
# 6 applying the chosen language, then the sound prompt
screen(6, 7, 1)
action(6, 53, target=3)
action(6, 55, target=3)
# 7 loading the catalog, then the grid
screen(7, 7, 2)
action(7, 53, target=9)
action(7, 55, target=9)
# 9 catalog grid
screen(9, 5)
item(9, 0, INFO)
item(9, 5, SELECT)
item(9, 1, BACK)
action(9, SELECT, target=20)
action(9, INFO, target=21)
action(9, BACK, target=-1)
# 12 help, 17 about: text panels
for sid, title in ((12, HELP), (17, ABOUT)):
    screen(sid, 4, title, panel(2))
    item(sid, 1, BACK)
    item(sid, 5, BACK)
    action(sid, BACK, target=-4)
# 20 options of the selected catalog item: play or details for the demos, open for the links.
# Opening a page runs script 1, which ends the catalog when the platform asks for that.
screen(20, 8)
for row, acts in enumerate(((43, 44, 45), (46, 45), (47, 45))):
    for a in acts:
        item(20, 7 + row, a)
soft_keys(20, SELECT, BACK)
action(20, SELECT, target=-2)
action(20, 43, command=3)
action(20, 44, target=21)
for a in (46, 47):
    action(20, a, target=41, command=9)
action(20, 45, target=-4)
action(20, BACK, target=-4)
# 21 the selected item's description, with its page
screen(21, 9, 0, panel(3))
soft_keys(21, CONNECT, BACK)
action(21, CONNECT, target=41, command=9)
action(21, BACK, target=-4)

# Scripts: table 2 holds each script's first row in table 3. Script rows take the targets of
# entry(), and the last row of a script must be unconditional.
SCRIPT_STARTS = [[0], [2]]
SCRIPT_ROWS = [
    [entry(target=2, condition=13)],  # script 0 (40), after the splash: a language to choose
    [entry(target=3)],                # otherwise the sound prompt
    [entry(command=8, condition=10)],  # script 1 (41), after a page was opened: exit if asked
    [entry()],                        # otherwise stay
]

# (name, field widths in bytes, rows); the table number is the position in this list
TABLES = [
    ("screens", [2, 1, 4], SCREENS),
    ("actions", [1, 1, 4], ACTIONS),
    ("script starts", [1], SCRIPT_STARTS),
    ("script rows", [4], SCRIPT_ROWS),
    ("screen items", [1, 1, 1], ITEMS),
    ("label masks", [1], [[MASK_ALL]] * 88),
    ("outfit masks", [1], [[MASK_ALL]] * 43),
    ("sound masks", [1], [[MASK_ALL]] * 3),
]


def make_dbmeta():
    out = bytearray(b"\0\0\0") + bytes([len(TABLES), 0])
    for _, widths, rows in TABLES:
        out += bytes([len(widths)]) + bytes(widths) + struct.pack(">H", len(rows))
    out += struct.pack(">i", 0) * len(TABLES)
    return bytes(out)


def make_db():
    out = bytearray(4)
    for name, widths, rows in TABLES:
        data = bytearray()
        for field, width in enumerate(widths):
            for row in rows:
                assert len(row) == len(widths), name
                value = row[field]
                assert -(1 << 8 * width - 1) <= value < 1 << 8 * width, (name, value)
                data += (value & ((1 << 8 * width) - 1)).to_bytes(width, "big")
        out += struct.pack(">H", len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Labels (/vdsw<lang>): index -> (en, de, es, fr, it)

LABELS = {
    0: ("OK", "OK", "Aceptar", "OK", "OK"),
    1: ("Name: {1}|Version: {0}|A catalog with two playable demos.|All texts and pictures are placeholders.",
        "Name: {1}|Version: {0}|Ein Katalog mit zwei spielbaren Demos.|Alle Texte und Bilder sind Platzhalter.",
        "Nombre: {1}|Versión: {0}|Un catálogo con dos demos jugables.|Todos los textos e imágenes son provisionales.",
        "Nom : {1}|Version : {0}|Un catalogue avec deux démos jouables.|Tous les textes et images sont provisoires.",
        "Nome: {1}|Versione: {0}|Un catalogo con due demo giocabili.|Tutti i testi e le immagini sono provvisori."),
    2: ("Select an item and press the centre key.", "Wähle einen Eintrag und drücke die Mitteltaste.",
        "Elige un elemento y pulsa la tecla central.", "Choisissez un élément et appuyez sur la touche centrale.",
        "Scegli un elemento e premi il tasto centrale."),
    3: ("Play", "Spielen", "Jugar", "Jouer", "Gioca"),
    4: ("Catalog", "Katalog", "Catálogo", "Catalogue", "Catalogo"),
    5: ("Options", "Optionen", "Opciones", "Options", "Opzioni"),
    6: ("Help", "Hilfe", "Ayuda", "Aide", "Aiuto"),
    7: ("About", "Info", "Acerca de", "À propos", "Info"),
    8: ("Exit", "Beenden", "Salir", "Quitter", "Esci"),
    9: ("Select", "Wählen", "Elegir", "Choisir", "Scegli"),
    10: ("Back", "Zurück", "Atrás", "Retour", "Indietro"),
    11: ("Yes", "Ja", "Sí", "Oui", "Sì"),
    12: ("No", "Nein", "No", "Non", "No"),
    13: ("Continue", "Weiter", "Continuar", "Continuer", "Continua"),
    14: ("Main menu", "Hauptmenü", "Menú principal", "Menu principal", "Menu principale"),
    15: ("Sound", "Ton", "Sonido", "Son", "Suono"),
    16: ("Language", "Sprache", "Idioma", "Langue", "Lingua"),
    17: ("Vibration", "Vibration", "Vibración", "Vibreur", "Vibrazione"),
    18: ("Volume", "Lautstärke", "Volumen", "Volume", "Volume"),
    19: ("Resume", "Fortsetzen", "Reanudar", "Reprendre", "Riprendi"),
    20: ("Pause", "Pause", "Pausa", "Pause", "Pausa"),
    21: ("Menu", "Menü", "Menú", "Menu", "Menu"),
    22: ("Reset", "Zurücksetzen", "Restablecer", "Réinitialiser", "Ripristina"),
    23: ("Sound", "Ton", "Sonido", "Son", "Suono"),
    24: ("More games", "Mehr Spiele", "Más juegos", "Plus de jeux", "Altri giochi"),
    25: ("Credits", "Mitwirkende", "Créditos", "Crédits", "Riconoscimenti"),
    26: ("Exit the catalog?", "Katalog beenden?", "¿Salir del catálogo?", "Quitter le catalogue ?",
         "Uscire dal catalogo?"),
    27: ("Reset all settings?", "Alle Einstellungen zurücksetzen?", "¿Restablecer todos los ajustes?",
         "Réinitialiser tous les réglages ?", "Ripristinare tutte le impostazioni?"),
    28: ("Made by the catalog team.|Thank you for playing!", "Erstellt vom Katalog-Team.|Danke fürs Spielen!",
         "Hecho por el equipo del catálogo.|¡Gracias por jugar!",
         "Réalisé par l'équipe du catalogue.|Merci d'avoir joué !",
         "Realizzato dal team del catalogo.|Grazie per aver giocato!"),
    29: ("Sound effects", "Soundeffekte", "Efectos", "Effets sonores", "Effetti sonori"),
    30: ("Music", "Musik", "Música", "Musique", "Musica"),
    31: ("Settings", "Einstellungen", "Ajustes", "Réglages", "Impostazioni"),
    32: ("Notice", "Hinweis", "Aviso", "Remarque", "Avviso"),
    33: ("Online", "Online", "En línea", "En ligne", "Online"),
    34: ("Loading...", "Laden...", "Cargando...", "Chargement...", "Caricamento..."),
    35: ("Error", "Fehler", "Error", "Erreur", "Errore"),
    36: ("The link could not be opened.", "Der Link konnte nicht geöffnet werden.", "No se pudo abrir el enlace.",
         "Impossible d'ouvrir le lien.", "Impossibile aprire il collegamento."),
    37: ("This item is not available yet.", "Dieser Eintrag ist noch nicht verfügbar.",
         "Este elemento aún no está disponible.", "Cet élément n'est pas encore disponible.",
         "Questo elemento non è ancora disponibile."),
    38: ("Start", "Start", "Empezar", "Commencer", "Inizia"),
    39: ("Cancel", "Abbrechen", "Cancelar", "Annuler", "Annulla"),
    40: ("Done", "Fertig", "Hecho", "Terminé", "Fatto"),
    41: ("Skip", "Überspringen", "Saltar", "Passer", "Salta"),
    42: ("Info", "Info", "Información", "Infos", "Info"),
    43: ("Open", "Öffnen", "Abrir", "Ouvrir", "Apri"),
    44: ("Details", "Details", "Detalles", "Détails", "Dettagli"),
    45: ("Back", "Zurück", "Atrás", "Retour", "Indietro"),
    46: ("Show all", "Alle zeigen", "Ver todo", "Tout voir", "Mostra tutto"),
    47: ("Read more", "Mehr lesen", "Leer más", "En savoir plus", "Leggi di più"),
    48: ("Demo", "Demo", "Demo", "Démo", "Demo"),
    49: ("Demo 2", "Demo 2", "Demo 2", "Démo 2", "Demo 2"),
    50: ("Demo 1", "Demo 1", "Demo 1", "Démo 1", "Demo 1"),
    51: ("Link 1", "Link 1", "Enlace 1", "Lien 1", "Link 1"),
    52: ("Link 2", "Link 2", "Enlace 2", "Lien 2", "Link 2"),
    53: ("Ready", "Bereit", "Listo", "Prêt", "Pronto"),
    54: ("Item 2", "Eintrag 2", "Elemento 2", "Élément 2", "Elemento 2"),
    55: ("Item 1", "Eintrag 1", "Elemento 1", "Élément 1", "Elemento 1"),
    56: ("Item 3", "Eintrag 3", "Elemento 3", "Élément 3", "Elemento 3"),
    57: ("Item 4", "Eintrag 4", "Elemento 4", "Élément 4", "Elemento 4"),
    58: ("Item 5", "Eintrag 5", "Elemento 5", "Élément 5", "Elemento 5"),
    59: ("Coming soon", "Demnächst", "Próximamente", "Bientôt", "Prossimamente"),
    60: ("More", "Mehr", "Más", "Plus", "Altro"),
    61: ("Demo 2: a short playable demo.", "Demo 2: eine kurze spielbare Demo.", "Demo 2: una breve demo jugable.",
         "Démo 2 : une courte démo jouable.", "Demo 2: una breve demo giocabile."),
    62: ("Demo 1: a short playable demo.", "Demo 1: eine kurze spielbare Demo.", "Demo 1: una breve demo jugable.",
         "Démo 1 : une courte démo jouable.", "Demo 1: una breve demo giocabile."),
    63: ("Link 1: opens the first online page.", "Link 1: öffnet die erste Online-Seite.",
         "Enlace 1: abre la primera página en línea.", "Lien 1 : ouvre la première page en ligne.",
         "Link 1: apre la prima pagina online."),
    64: ("Link 2: opens the second online page.", "Link 2: öffnet die zweite Online-Seite.",
         "Enlace 2: abre la segunda página en línea.", "Lien 2 : ouvre la deuxième page en ligne.",
         "Link 2: apre la seconda pagina online."),
    65: ("New", "Neu", "Nuevo", "Nouveau", "Nuovo"),
    66: ("Popular", "Beliebt", "Popular", "Populaire", "Popolare"),
    67: ("Catalog", "Katalog", "Catálogo", "Catalogue", "Catalogo"),
    68: ("Close", "Schließen", "Cerrar", "Fermer", "Chiudi"),
    69: ("This demo has ended. Thank you for playing!", "Diese Demo ist zu Ende. Danke fürs Spielen!",
         "Esta demo ha terminado. ¡Gracias por jugar!", "Cette démo est terminée. Merci d'avoir joué !",
         "Questa demo è terminata. Grazie per aver giocato!"),
    70: ("Please wait...", "Bitte warten...", "Espera, por favor...", "Veuillez patienter...", "Attendere prego..."),
    71: ("This opens an online page. Continue?", "Dies öffnet eine Online-Seite. Fortfahren?",
         "Se abrirá una página en línea. ¿Continuar?", "Une page en ligne va s'ouvrir. Continuer ?",
         "Verrà aperta una pagina online. Continuare?"),
    72: ("Open page", "Seite öffnen", "Abrir página", "Ouvrir la page", "Apri pagina"),
    73: ("Later", "Später", "Más tarde", "Plus tard", "Più tardi"),
    74: ("The catalog will now close.", "Der Katalog wird jetzt beendet.", "El catálogo se cerrará ahora.",
         "Le catalogue va se fermer.", "Il catalogo verrà chiuso ora."),
    75: ("Offline", "Offline", "Sin conexión", "Hors ligne", "Offline"),
    76: ("Retry", "Wiederholen", "Reintentar", "Réessayer", "Riprova"),
    77: ("Not available.", "Nicht verfügbar.", "No disponible.", "Non disponible.", "Non disponibile."),
    78: ("Confirm", "Bestätigen", "Confirmar", "Confirmer", "Conferma"),
    79: ("Use the arrow keys to move.|Press the centre key or the left soft key to select.|Press the right soft key to go back."
         "|Catalog: browse the items. Left and right change the item, up and down change the row."
         "|Select an item to see what you can do with it: play a demo or open its page."
         "|Options: turn the sound on or off.|About: the name and version of the catalog.|Up and down scroll this text.",
         "Mit den Pfeiltasten bewegen.|Mit der Mitteltaste oder der linken Softtaste wählen.|Mit der rechten Softtaste zurück."
         "|Katalog: Einträge ansehen. Links und rechts wechseln den Eintrag, hoch und runter die Reihe."
         "|Einen Eintrag wählen, um eine Demo zu spielen oder seine Seite zu öffnen."
         "|Optionen: Ton an oder aus.|Info: Name und Version des Katalogs.|Hoch und runter blättern diesen Text.",
         "Usa las flechas para moverte.|Pulsa la tecla central o la tecla izquierda para elegir.|Pulsa la tecla derecha para volver."
         "|Catálogo: mira los elementos. Izquierda y derecha cambian el elemento, arriba y abajo la fila."
         "|Elige un elemento para jugar una demo o abrir su página."
         "|Opciones: activa o desactiva el sonido.|Acerca de: nombre y versión del catálogo.|Arriba y abajo desplazan este texto.",
         "Utilisez les flèches pour vous déplacer.|Appuyez sur la touche centrale ou la touche gauche pour choisir.|Appuyez sur la touche droite pour revenir."
         "|Catalogue : parcourez les éléments. Gauche et droite changent l'élément, haut et bas la rangée."
         "|Choisissez un élément pour jouer une démo ou ouvrir sa page."
         "|Options : son activé ou non.|À propos : nom et version du catalogue.|Haut et bas font défiler ce texte.",
         "Usa le frecce per muoverti.|Premi il tasto centrale o il tasto sinistro per scegliere.|Premi il tasto destro per tornare indietro."
         "|Catalogo: sfoglia gli elementi. Sinistra e destra cambiano elemento, su e giù la riga."
         "|Scegli un elemento per giocare una demo o aprire la sua pagina."
         "|Opzioni: suono attivo o no.|Info: nome e versione del catalogo.|Su e giù scorrono questo testo."),
    80: ("{0}: {1}", "{0}: {1}", "{0}: {1}", "{0} : {1}", "{0}: {1}"),
    81: ("On", "An", "Sí", "Oui", "Sì"),
    82: ("Off", "Aus", "No", "Non", "No"),
    83: ("Very low", "Sehr leise", "Muy bajo", "Très faible", "Molto basso"),
    84: ("Low", "Leise", "Bajo", "Faible", "Basso"),
    85: ("Medium", "Mittel", "Medio", "Moyen", "Medio"),
    86: ("High", "Laut", "Alto", "Fort", "Alto"),
    87: ("Very high", "Sehr laut", "Muy alto", "Très fort", "Molto alto"),
}


def utf(text):
    """A DataOutput.writeUTF record: u16 length, then modified UTF-8."""
    body = bytearray()
    for ch in text:
        c = ord(ch)
        assert c <= 0xFFFF, "characters outside the BMP are not used"
        if 0 < c < 0x80:
            body.append(c)
        elif c < 0x800:
            body += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            body += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack(">H", len(body)) + body


def make_labels(language):
    assert sorted(LABELS) == list(range(88)), "every label 0..87 needs a text"
    column = LANGUAGES.index(language)
    out = bytearray(3) + struct.pack(">H", len(LABELS))
    for index in sorted(LABELS):
        record = utf(LABELS[index][column])
        out += struct.pack(">HH", index, len(record)) + record
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Fonts (/fnt): styles 0-6 are system fonts, (MIDP face|style|size bits, RGB colour); style 7 is
# the bitmap font below (glyph set 0).

PROPORTIONAL, BOLD, SMALL = 0x40, 0x01, 0x08
FONTS = [
    (PROPORTIONAL | SMALL, 0x000000),         # 0 labels, info bar, captions (light background)
    (PROPORTIONAL | SMALL | BOLD, 0xFFFFFF),  # 1 selected list row (dark or blue bar)
    (PROPORTIONAL | SMALL, 0x000000),         # 2 other list rows
    (PROPORTIONAL | SMALL, 0x000000),         # 3 plain button / soft key (light frame)
    (PROPORTIONAL | SMALL | BOLD, 0xFFFFFF),  # 4 selected button (dark frame)
    (PROPORTIONAL | SMALL, 0x000000),         # 5 alternate black
    (PROPORTIONAL | SMALL, 0xFFFFFF),         # 6 alternate white
    None,                                     # 7 catalog item tags: the bitmap font (TAG_FONT)
]

# The bitmap font: a small pixel font, white glyphs with a dark drop shadow, for the catalog
# items' tag label (white on a blue or dark grey box) and the *368# character page.
#
# Each glyph is drawn in a 6 x 12 cell of a glyph sheet (16 cells per row): cell rows 0-1 hold
# the accents of capitals, rows 2-8 the capitals and digits (the baseline is under row 8),
# rows 4-8 the small letters, rows 9-10 descenders, and row 11 the shadow of the lowest row.
# Glyphs are 1-5 pixels wide and start at column 0; a char advances by its width + 1, so the
# shadow (one pixel right and down) fills the gap and never touches the next glyph.
#
# GLYPHS below: rows of '#' (pixel) and '.' separated by blanks; the first row is glyph row 0
# (cell row 2), or row n when the text starts with "n:". A glyph's width is its row length.
GLYPHS = {
    " ": "..",
    "!": "# # # # # . #",
    '"': "#.# #.#",
    "#": "..... .#.#. ##### .#.#. ##### .#.#.",
    "$": "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    "%": "##..# ##..# ...#. ..#.. .#... #..## #..##",
    "&": ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "# #",
    "(": ".# #. #. #. #. #. .#",
    ")": "#. .# .# .# .# .# #.",
    "*": "..... ..#.. #.#.# .###. #.#.# ..#..",
    "+": "..... ..#.. ..#.. ##### ..#.. ..#..",
    ",": "5:.# .# #.",
    "-": "3:####",
    ".": "6:#",
    "/": "....# ....# ...#. ..#.. .#... #.... #....",
    "0": ".##. #..# #.## ##.# #..# #..# .##.",
    "1": ".#. ##. .#. .#. .#. .#. ###",
    "2": ".##. #..# ...# ..#. .#.. #... ####",
    "3": "###. ...# ...# .##. ...# ...# ###.",
    "4": "..#. .##. #.#. #.#. #### ..#. ..#.",
    "5": "#### #... ###. ...# ...# #..# .##.",
    "6": ".##. #... #... ###. #..# #..# .##.",
    "7": "#### ...# ..#. ..#. .#.. .#.. .#..",
    "8": ".##. #..# #..# .##. #..# #..# .##.",
    "9": ".##. #..# #..# .### ...# ...# .##.",
    ":": "3:# . . #",
    ";": "3:.# .. .. .# .# #.",
    "<": "... ..# .#. #.. .#. ..#",
    "=": "2:#### .... ####",
    ">": "... #.. .#. ..# .#. #..",
    "?": ".##. #..# ...# ..#. .#.. .... .#..",
    "@": ".###. #...# #.### #.#.# #.### #.... .###.",
    "A": ".##. #..# #..# #### #..# #..# #..#",
    "B": "###. #..# #..# ###. #..# #..# ###.",
    "C": ".##. #..# #... #... #... #..# .##.",
    "D": "###. #..# #..# #..# #..# #..# ###.",
    "E": "#### #... #... ###. #... #... ####",
    "F": "#### #... #... ###. #... #... #...",
    "G": ".##. #..# #... #.## #..# #..# .###",
    "H": "#..# #..# #..# #### #..# #..# #..#",
    "I": "### .#. .#. .#. .#. .#. ###",
    "J": "..## ...# ...# ...# #..# #..# .##.",
    "K": "#..# #..# #.#. ##.. #.#. #..# #..#",
    "L": "#... #... #... #... #... #... ####",
    "M": "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    "N": "#..# ##.# ##.# #.## #.## #..# #..#",
    "O": ".##. #..# #..# #..# #..# #..# .##.",
    "P": "###. #..# #..# ###. #... #... #...",
    "Q": ".##. #..# #..# #..# #..# #.#. .#.#",
    "R": "###. #..# #..# ###. #.#. #..# #..#",
    "S": ".### #... #... .##. ...# ...# ###.",
    "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#..# #..# #..# #..# #..# #..# .##.",
    "V": "#...# #...# #...# .#.#. .#.#. .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# ##.## #...#",
    "X": "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y": "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    "Z": "#### ...# ...# ..#. .#.. #... ####",
    "[": "## #. #. #. #. #. ##",
    "\\": "#.... #.... .#... ..#.. ...#. ....# ....#",
    "]": "## .# .# .# .# .# ##",
    "^": ".#. #.#",
    "_": "7:####",
    "`": "#. .#",
    "a": "2:.##. ...# .### #..# .###",
    "b": "#... #... ###. #..# #..# #..# ###.",
    "c": "2:.## #.. #.. #.. .##",
    "d": "...# ...# .### #..# #..# #..# .###",
    "e": "2:.##. #..# #### #... .##.",
    "f": "..# .#. ### .#. .#. .#. .#.",
    "g": "2:.### #..# #..# #..# .### ...# .##.",
    "h": "#... #... ###. #..# #..# #..# #..#",
    "i": "# . # # # # #",
    "j": ".# .. .# .# .# .# .# .# #.",
    "k": "#... #... #..# #.#. ##.. #.#. #..#",
    "l": "#. #. #. #. #. #. .#",
    "m": "2:##.#. #.#.# #.#.# #.#.# #.#.#",
    "n": "2:###. #..# #..# #..# #..#",
    "o": "2:.##. #..# #..# #..# .##.",
    "p": "2:###. #..# #..# #..# ###. #... #...",
    "q": "2:.### #..# #..# #..# .### ...# ...#",
    "r": "2:#.# ##. #.. #.. #..",
    "s": "2:.### #... .##. ...# ###.",
    "t": ".#. .#. ### .#. .#. .#. ..#",
    "u": "2:#..# #..# #..# #..# .###",
    "v": "2:#...# #...# .#.#. .#.#. ..#..",
    "w": "2:#...# #...# #.#.# #.#.# .#.#.",
    "x": "2:#..# #..# .##. #..# #..#",
    "y": "2:#..# #..# #..# #..# .### ...# .##.",
    "z": "2:#### ...# .##. #... ####",
    "{": "..# .#. .#. #.. .#. .#. ..#",
    "|": "# # # # # # # # #",
    "}": "#.. .#. .#. ..# .#. .#. #..",
    "~": "2:.##.# #.##.",
    # Latin-1 chars of the catalog's labels (and a few more); the accented letters are built
    # from ACCENTED below.
    "\u00a1": "2:# . # # # # #",          # inverted exclamation mark
    "\u00bf": "2:..#. .... ..#. .#.. #... #..# .##.",  # inverted question mark
    "\u00b0": ".#. #.# .#.",              # degree sign
    "\u00df": ".##. #..# #..# #.#. #..# #..# #.#. #...",  # sharp s
    "\u0131": "2:# # # # #",             # dotless i: the base of the accented i (not in the font)
}

# accent shapes: rows drawn right above the base glyph (a capital's top or a small letter's
# x-height), centred on it; (shape over a glyph of odd width, shape over even width)
ACCENTS = {
    "grave": ("#. .#", "#. .#"),
    "acute": (".# #.", ".# #."),
    "circ": (".#. #.#", ".##. #..#"),
    "uml": ("#.# ...", "#..# ...."),
    "tilde": (".## ##.", ".#.# #.#."),
}
# accented char -> (base char, accent); 'c' with cedilla is drawn with CEDILLA instead
ACCENTED = {
    "\u00c0": ("A", "grave"), "\u00c4": ("A", "uml"), "\u00c9": ("E", "acute"), "\u00d1": ("N", "tilde"),
    "\u00d6": ("O", "uml"), "\u00dc": ("U", "uml"),
    "\u00e0": ("a", "grave"), "\u00e1": ("a", "acute"), "\u00e2": ("a", "circ"), "\u00e4": ("a", "uml"),
    "\u00e8": ("e", "grave"), "\u00e9": ("e", "acute"), "\u00ea": ("e", "circ"), "\u00eb": ("e", "uml"),
    "\u00ec": ("\u0131", "grave"), "\u00ed": ("\u0131", "acute"), "\u00ee": ("\u0131", "circ"),
    "\u00ef": ("\u0131", "uml"),
    "\u00f1": ("n", "tilde"), "\u00f2": ("o", "grave"), "\u00f3": ("o", "acute"), "\u00f4": ("o", "circ"),
    "\u00f6": ("o", "uml"), "\u00f9": ("u", "grave"), "\u00fa": ("u", "acute"), "\u00fb": ("u", "circ"),
    "\u00fc": ("u", "uml"),
}
CEDILLA = {"\u00c7": ("C", 7), "\u00e7": ("c", 7)}  # base char, glyph row of the hook

GLYPH_W, GLYPH_H, SHEET_COLUMNS = 6, 12, 16
TOP = 2  # cell row of glyph row 0
# the chars of the two ranges of the font; ids are assigned in this order (at most 128: the
# glyph tables hold s8 values)
FONT_RANGES = [(32, 126), (160, 255)]
FONT_SAME_AS = {"\u00a0": " "}  # no-break space: the space glyph
FONT_BLANK = {"\u00ad"}         # soft hyphen: no glyph (-1), the text layout handles it
TAG_FONT_OUTFIT, TAG_SHADOW_OUTFIT = 40, 41


def parse_glyph(text):
    """Returns {(row, col)} of a GLYPHS entry (rows relative to glyph row 0) and its width."""
    start = 0
    if ":" in text and text.index(":") == 1:
        start, text = int(text[0]), text[2:]
    rows = text.split()
    width = len(rows[0])
    assert all(len(r) == width for r in rows), text
    return {(start + y, x) for y, r in enumerate(rows) for x, c in enumerate(r) if c == "#"}, width


def glyph_pixels(ch):
    """The pixels {(cell row, col)} and the width of one char of the bitmap font."""
    if ch in ACCENTED:
        base, accent = ACCENTED[ch]
        pixels, width = parse_glyph(GLYPHS[base])
        if width == 1:  # i: the accent decides the width, the stem goes under its lower end
            shape = ACCENTS[accent][0 if accent in ("circ", "uml") else 1].split()
            shift = shape[-1].find("#") if "#" in shape[-1] else len(shape[0]) // 2
            pixels, width = {(y, x + shift) for y, x in pixels}, len(shape[0])
        shape = ACCENTS[accent][1 - width % 2].split()
        top = min(y for y, _ in pixels)
        left = (width - len(shape[0])) // 2
        pixels = pixels | {(top - len(shape) + y, left + x)
                           for y, r in enumerate(shape) for x, c in enumerate(r) if c == "#"}
    elif ch in CEDILLA:
        base, row = CEDILLA[ch]
        pixels, width = parse_glyph(GLYPHS[base])
        mid = width // 2
        pixels = pixels | {(row, mid), (row + 1, mid - 1)}
    else:
        pixels, width = parse_glyph(GLYPHS[FONT_SAME_AS.get(ch, ch)])
    cell = {(y + TOP, x) for y, x in pixels}
    assert all(0 <= y < GLYPH_H - 1 and 0 <= x < GLYPH_W - 1 for y, x in cell), repr(ch)
    return cell, width


def font_glyphs():
    """Returns (ids, advances, cells): per char of FONT_RANGES its glyph id (-1 none, -2 missing)
    and advance, and the pixel sets of the glyph ids in order."""
    ids, advances, cells, by_pixels = {}, {}, [], {}
    for first, last in FONT_RANGES:
        for code in range(first, last + 1):
            ch = chr(code)
            if ch in FONT_BLANK:
                ids[ch], advances[ch] = -1, 0
                continue
            if not (ch in GLYPHS or ch in ACCENTED or ch in CEDILLA or ch in FONT_SAME_AS):
                ids[ch], advances[ch] = -2, GLYPH_W
                continue
            pixels, width = glyph_pixels(ch)
            key = FONT_SAME_AS.get(ch, ch)
            if key not in by_pixels:
                by_pixels[key] = len(cells)
                cells.append(pixels)
            ids[ch], advances[ch] = by_pixels[key], width + 1
    assert len(cells) <= 128, len(cells)
    return ids, advances, cells


def glyph_sheet(cells, shadow):
    """A glyph sheet frame: (width, height, palette index bytes), glyph id n in cell n."""
    rows = (len(cells) + SHEET_COLUMNS - 1) // SHEET_COLUMNS
    width, height = SHEET_COLUMNS * GLYPH_W, rows * GLYPH_H
    pixels = bytearray(width * height)
    for index, cell in enumerate(cells):
        x0, y0 = index % SHEET_COLUMNS * GLYPH_W, index // SHEET_COLUMNS * GLYPH_H
        if shadow:
            cell = {(y + 1, x + 1) for y, x in cell} - cell
        for y, x in cell:
            pixels[(y0 + y) * width + x0 + x] = 1 if shadow else 4  # palette: border grey / white
    return width, height, bytes(pixels)


def glyph_table(values):
    """s16 value count, s8 range count, per range s16 first, s16 last and one s8 per char."""
    out = bytearray(struct.pack(">hb", sum(l - f + 1 for f, l in FONT_RANGES), len(FONT_RANGES)))
    for first, last in FONT_RANGES:
        out += struct.pack(">hh", first, last)
        out += b"".join(struct.pack(">b", values[chr(c)]) for c in range(first, last + 1))
    return bytes(out)


def tag_font_definition():
    """The 15-byte type 1 definition of style 7 (see drawStyledText and getCharSpacing)."""
    return bytes([
        1,          # 0 type: bitmap font
        GLYPH_W,    # 1 cell advance: equal to the cell width, so getCharGap is 0
        4,          # 2 advance of chars beyond the font's ranges (they draw nothing)
        0, 0, 0,    # 3-5 top padding, bottom padding, baseline extra: line height 12 = cell
        0,          # 6 shadow y offset (the shadow sheet is already shifted)
        TAG_FONT_OUTFIT & 0xFF, TAG_FONT_OUTFIT >> 8,      # 7-8 glyph sheet outfit (LE)
        1,          # 9 draw the second sheet (the shadow) over each glyph
        TAG_SHADOW_OUTFIT & 0xFF, TAG_SHADOW_OUTFIT >> 8,  # 10-11 shadow sheet outfit (LE)
        1,          # 12 a per-char advance table follows
        0,          # 13 glyph set 0
        0,          # 14 no spacing taken off between chars
    ])


def make_fnt():
    ids, advances, _ = font_glyphs()
    shadow_ids = {ch: (-1 if (v < 0 or ch in (" ", "\u00a0")) else v) for ch, v in ids.items()}
    out = bytearray(3) + bytes([1])
    # glyph set 0: 2 ignored bytes, glyph ids, shadow glyph ids, then one empty block of
    # per-language overrides for each language of the JAD's Multi-Language-Options (5)
    out += bytes(2) + glyph_table(ids) + glyph_table(shadow_ids) + bytes(len(LANGUAGES))
    out.append(len(FONTS))
    for font in FONTS:
        if font is None:
            definition = tag_font_definition()
            out += bytes(2) + struct.pack(">h", len(definition)) + definition + glyph_table(advances)
            continue
        bits, rgb = font
        definition = bytes([0, bits, rgb >> 16, rgb >> 8 & 0xFF, rgb & 0xFF, 0, 0])
        out += bytes(2) + struct.pack(">h", len(definition)) + definition
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Outfits and images: one palette; one flat rectangle (with a 1-pixel border) per frame, and
# the two glyph sheets of the bitmap font

PALETTE = [
    0x000000,  # 0 transparent
    0x202020,  # 1 border
    0x808080,  # 2 grey
    0x404040,  # 3 dark grey
    0xFFFFFF,  # 4 white
    0x136BA2,  # 5 blue
    0xC83C3C,  # 6 red
    0x3CA046,  # 7 green
    0xE6B432,  # 8 yellow
    0x8C50B4,  # 9 purple
    0x32AAAA,  # 10 teal
    0xE67832,  # 11 orange
    0xB4B4B4,  # 12 light grey
    0x5A78C8,  # 13 light blue
    0xEBEBEB,  # 14 background
]

TAG_GLYPHS = font_glyphs()[2]
# frames in file order: (width, height, fill colour index) or (width, height, pixel bytes)
FRAMES = [
    (8, 8, 2),      # 0 placeholder for outfits the catalog does not draw
    (12, 12, 4),    # 1 outfit 8, list tick, selected row
    (12, 12, 3),    # 2 outfit 8, list tick, other rows
    (320, 320, 14), # 3 outfit 24, the screen background (either orientation), on the bottom edge
    (172, 100, 6),   # 4 outfit 25, row 0 col 1 (demo 2)
    (172, 100, 5),   # 5 outfit 26, row 0 col 0 (demo 1)
    (172, 100, 7),   # 6 outfit 27, row 1 col 0 (link 1)
    (172, 100, 8),   # 7 outfit 28, row 1 col 1 (link 2)
    (172, 100, 9),   # 8 outfit 29, row 2 col 2
    (172, 100, 10),  # 9 outfit 30, row 2 col 1
    (172, 100, 11),  # 10 outfit 31, row 2 col 3
    (172, 100, 12),  # 11 outfit 32, row 2 col 0
    (172, 100, 13),  # 12 outfit 33, row 2 col 4
    (64, 32, 5),    # 13 outfit 42, sound prompt logo
    glyph_sheet(TAG_GLYPHS, False),  # 14 outfit 40, the bitmap font's glyphs (white)
    glyph_sheet(TAG_GLYPHS, True),   # 15 outfit 41, their shadows (index 1)
]

TOP_LEFT, CENTRE = 20, 3
# outfit id -> (frame refs, drawImage anchor[, header width and height]); every other id up to
# 42 shows frame 0. The header size of a one-frame outfit that is smaller than its frame makes
# the frame a sheet of tiles of that size (the glyph sheets: glyph id n is tile n).
OUTFITS = {8: ([1, 2], CENTRE), 24: ([3], TOP_LEFT), 42: ([13], CENTRE),
           TAG_FONT_OUTFIT: ([14], TOP_LEFT, (GLYPH_W, GLYPH_H)),
           TAG_SHADOW_OUTFIT: ([15], TOP_LEFT, (GLYPH_W, GLYPH_H))}
for item in range(9):
    OUTFITS[25 + item] = ([4 + item], TOP_LEFT)
OUTFIT_COUNT = 43  # the loader's limit (outfits = new byte[43][]); table 6 has one mask each


def make_outfits():
    out = bytearray(3) + struct.pack(">H", len(FRAMES))
    for index in range(len(FRAMES)):
        out += struct.pack(">BH", 0, index)  # mode 0, its own source image
    out += struct.pack(">H", OUTFIT_COUNT) + b"\0"
    for outfit in range(OUTFIT_COUNT):
        entry = OUTFITS.get(outfit, ([0], TOP_LEFT))
        refs, anchor = entry[:2]
        width, height = entry[2] if len(entry) > 2 else FRAMES[refs[0]][:2]
        out += struct.pack(">HBBhhHHB", 0, anchor, 0, 0, 0, width, height, 0)
        out += struct.pack(">HH", 0, len(refs)) + b"".join(struct.pack(">H", r) for r in refs)
    out += struct.pack(">HH", 1, len(PALETTE))
    out += b"".join(struct.pack(">I", rgb)[1:] for rgb in PALETTE) + struct.pack(">H", 0)
    return bytes(out)


def make_images():
    out = bytearray(5)
    for width, height, colour in FRAMES:
        out += struct.pack(">HH", width, height)
        if isinstance(colour, bytes):
            out += colour
            continue
        for y in range(height):
            for x in range(width):
                edge = x in (0, width - 1) or y in (0, height - 1)
                out.append(1 if edge else colour)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Sound (/audio): slot 0 = the main menu's music, a looping 1 s tune (four notes, C5 E5 G5 E5,
# 250 ms each) as 8 kHz 8-bit mono PCM WAV, on lane 1 (the lane queueCommand plays).
# WAV rather than MIDI: on a machine without a sound device MicroEmulator's MIDI player reports
# STARTED forever, and a started player makes the staged loader wait.

def wav_pcm8(samples, rate=8000):
    """A mono 8-bit PCM WAV file; samples are floats in -1..1 (8-bit WAV data is unsigned)."""
    data = bytes(max(0, min(255, int(round(128 + 127 * v)))) for v in samples)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)  # PCM, mono, byte rate, block 1, 8-bit
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


def menu_tune(notes=(523.25, 659.26, 783.99, 659.26), note_seconds=0.25, rate=8000):
    """Plain notes with a short attack and release, so the loop restarts without a click."""
    count = int(rate * note_seconds)
    attack, release = rate // 200, rate // 25
    samples = []
    for hz in notes:
        for i in range(count):
            envelope = min(1.0, i / attack, (count - 1 - i) / release)
            # a square-ish tone (fundamental and third harmonic) carries on small speakers
            phase = 2 * math.pi * hz * i / rate
            samples.append(0.5 * envelope * (math.sin(phase) + math.sin(3 * phase) / 3))
    return wav_pcm8(samples, rate)


FORMAT_MIDI, FORMAT_WAV, FORMAT_MP3 = 1, 2, 3
# one entry per slot (at most 3): (loop, lane, format, priority, data) or None for an empty slot.
# The loop flag is the loader's first bool (MediaTypeInfo.streaming: played with loop count -1,
# queued again when evicted); the byte after priority is read but unused.
SOUNDS = [
    (True, 1, FORMAT_WAV, 50, menu_tune()),
]


def make_audio():
    out = bytearray(3) + bytes([len(SOUNDS)])
    for sound in SOUNDS:
        if sound is None:
            out += b"\0"
            continue
        loop, lane, fmt, priority, data = sound
        out += bytes([1, int(loop), lane, fmt, priority, 0]) + struct.pack(">b", -1)
        out += struct.pack(">i", len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Self check (/$check), run by *787# on the current language: (label, [(flags, layout id,
# font)]). Each item is validateLayout(label text, font, font, layout id, wrap = flags != 0,
# strict = flags == 2). The layout id picks ScreenLayoutConfig.TEXT_LIMITS_<id> (width << 16 |
# height of the box the text is drawn in; any other id has no limits):
#   5, 22, 70            rect20, the text of a one-line list item (142 x 19 in portrait)
#   85, 87, 88, 89       rect64, the text panel of help and about (230 x 120)
#   94, 96, 100, 108     rect70, the caption of a question or notice (242 x 77)
# flags 0 = one line (code 4 too wide, 5 too tall), 1 = wrapped, the whole text must fit the box
# (5), 2 = wrapped, strict: for scrolling text, no height limit but every line must break after a
# blank, '-' or '|' (3) and there are at most 128 lines (6). Code 2 = a char the bitmap font
# (style 7) does not have.
LIST_ITEM, LIST_ITEM_2, LIST_ITEM_3 = 5, 22, 70
PANEL, PANEL_2 = 85, 87
CAPTION, CAPTION_2, CAPTION_3, CAPTION_4 = 94, 96, 100, 108
ONE_LINE, WRAPPED, SCROLLING = 0, 1, 2


# Every record below holds one item ("label=0:code" in the report).
def list_item(label, layout):
    """A list row: font 1 when selected, font 2 otherwise."""
    return [(label, [(ONE_LINE, layout, 1)]), (label, [(ONE_LINE, layout, 2)])]


CHECKS = (
    # main menu items
    [check for label in (CATALOG, OPTIONS, HELP, ABOUT, MORE_GAMES, EXIT) for check in list_item(label, LIST_ITEM)]
    # the options list (its sound item)
    + list_item(SOUND, LIST_ITEM_2)
    # the options of a catalog item
    + [check for label in (43, 44, 45, 46, 47) for check in list_item(label, LIST_ITEM_3)]
    # the catalog items' tags: one line in the bitmap font (rows 0 and 2) or font 0 (row 1)
    + [(label, [(ONE_LINE, LIST_ITEM, 7)]) for label in (48, 59, 60)]
    + [(33, [(ONE_LINE, LIST_ITEM, 0)])]
    # help and about: scrolling panel text in font 0
    + [(79, [(SCROLLING, PANEL, 0)]), (1, [(SCROLLING, PANEL_2, 0)])]
    # the exit question and the notices: wrapped captions in font 0
    + [(26, [(WRAPPED, CAPTION, 0)]), (71, [(WRAPPED, CAPTION_2, 0)]),
       (69, [(WRAPPED, CAPTION_3, 0)]), (74, [(WRAPPED, CAPTION_4, 0)]),
       (36, [(WRAPPED, CAPTION_4, 0)]), (37, [(WRAPPED, CAPTION_4, 0)])]
)


def make_check():
    out = bytearray()
    for label, items in CHECKS:
        out += struct.pack(">hb", label, len(items))
        for flags, layout, font in items:
            out += struct.pack(">bBb", flags, layout, font) + (b"\0" if flags else b"")
    return bytes(out + struct.pack(">h", -1))


# ---------------------------------------------------------------------------------------------
# Splash pictures: flat colour PNGs

def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + struct.pack(">I", rgb)[1:] * width
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def main():
    files = {
        "dbmeta": make_dbmeta(),
        "db": make_db(),
        "fnt": make_fnt(),
        "outfits": make_outfits(),
        "images": make_images(),
        "audio": make_audio(),
        "$check": make_check(),
        "splash-thq.png": png(120, 60, 0x2F4F6F),
        "splash-game.png": png(120, 60, 0x136BA2),
    }
    for language in LANGUAGES:
        files["vdsw" + language] = make_labels(language)
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)
        print("%-16s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
