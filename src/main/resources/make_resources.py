#!/usr/bin/env python3
"""Writes the resources that the catalog MIDlet reads with getResourceAsStream.

Run it from anywhere: `python3 make_resources.py`. It writes, into the folder it lives in:

  dbmeta      table layout: 3 ignored bytes, u8 number of tables in /db, u8 number of tables in
              /dbgame (0); per table u8 field count, one s8 width per field, u16 record count;
              then one s32 load word per table (0 = load with /db).
  db          table data: 4 ignored bytes; per table u16 length and the data, stored column by
              column (field 0 of every record, then field 1, ...), values big-endian.
                0 screens       [kind, animated, panel] per screen id (panel: see panel())
                1 actions       [packed entry] (see entry())
                2 script starts [first row in table 3] per script (target 40 + script number)
                3 script rows   [packed entry]; the last row of a script must be unconditional
                4 spare         [4-byte value]
                5 label masks   one mask per label 0..87
                6 outfit masks  one mask per outfit 0..42
                7 sound masks   one mask per sound slot 0..2
              A mask of 0xFF reads as -1: the item is loaded for every non-zero load mask.
  fnt         fonts: 3 ignored bytes, s8 bitmap glyph sets (0), s8 style count (8); per style
              2 ignored bytes, s16 size and a 7-byte system font definition
              [0, face|style|size, R, G, B, letter spacing, y offset].
  vdswen, vdswde, vdswes, vdswfr, vdswit
              labels of one language: 3 ignored bytes, u16 count; per label u16 index, u16 L,
              then L bytes that are a DataInput.readUTF record (u16 n + n bytes, L = n + 2).
              Every file holds the same indexes 0..87 in ascending order. '|' breaks a line.
  outfits     sprites: 3 ignored bytes, u16 frame count; per frame u8 mode, u16 source image;
              u16 outfit count (43), 1 ignored byte; per outfit a 13-byte header (u16 palette,
              u8 anchor, u8 step time, s16 dx, s16 dy, u16 width, u16 height, u8 special),
              u16 step count (0), u16 frame ref count, u16 frame per ref; then u16 palette
              count; per palette u16 colour count, RGB bytes, u16 alpha block size (0).
  images      pixels: 5 ignored bytes; per frame, in frame order, u16 width, u16 height and
              one palette index per pixel, row by row (index 0 is transparent).
  audio       sounds: 3 ignored bytes, u8 entry count; per entry bool present, then bool loop,
              u8 lane, u8 format (1 audio/midi, 2 audio/x-wav, 3 audio/mpeg), u8 priority,
              bool (unused), s8 link (-1 = own data), and for own data s32 length + bytes.
              Slot 0 holds a 0.2 s WAV beep on lane 1.
  $check      label layout checks for the *787# self check: per record s16 label, s8 count,
              count x (s8 flags, u8 layout id, s8 font, +1 byte if flags != 0); ends with -1.
  splash-thq.png, splash-game.png
              the publisher and game splash pictures (paths as loadPublisherSplash and
              loadGameSplash give them): plain placeholder PNGs.

To add a screen, action or script row, append a row to SCREENS, ACTIONS, SCRIPT_STARTS,
SCRIPT_ROWS or SPARE below; to change a text, edit LABELS (one tuple per label, in the order
en, de, es, fr, it).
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

# Scripts: table 2 holds each script's first row in table 3. Script rows need a target >= 0:
# runScript decodes them with >>> 16, and the last row of a script must be unconditional.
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
# Fonts (/fnt): 8 system font styles, (MIDP face|style|size bits, RGB colour)

PROPORTIONAL, BOLD, SMALL = 0x40, 0x01, 0x08
FONTS = [
    (PROPORTIONAL | SMALL, 0x000000),         # 0 labels, info bar, captions (light background)
    (PROPORTIONAL | SMALL | BOLD, 0xFFFFFF),  # 1 selected list row (dark or blue bar)
    (PROPORTIONAL | SMALL, 0x000000),         # 2 other list rows
    (PROPORTIONAL | SMALL, 0x000000),         # 3 plain button / soft key (light frame)
    (PROPORTIONAL | SMALL | BOLD, 0xFFFFFF),  # 4 selected button (dark frame)
    (PROPORTIONAL | SMALL, 0x000000),         # 5 alternate black
    (PROPORTIONAL | SMALL, 0xFFFFFF),         # 6 alternate white
    (PROPORTIONAL | SMALL | BOLD, 0xFFFFFF),  # 7 catalog item tags (blue or dark grey box)
]


def make_fnt():
    out = bytearray(3) + bytes([0, len(FONTS)])
    for bits, rgb in FONTS:
        definition = bytes([0, bits, rgb >> 16, rgb >> 8 & 0xFF, rgb & 0xFF, 0, 0])
        out += bytes(2) + struct.pack(">h", len(definition)) + definition
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Outfits and images: one palette, one flat rectangle (with a 1-pixel border) per frame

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

# frames in file order: (width, height, fill colour index)
FRAMES = [
    (8, 8, 2),      # 0 placeholder for outfits the catalog does not draw
    (12, 12, 4),    # 1 outfit 8, list tick, selected row
    (12, 12, 3),    # 2 outfit 8, list tick, other rows
    (240, 320, 14), # 3 outfit 24, the screen background, drawn on the bottom edge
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
]

TOP_LEFT, CENTRE = 20, 3
# outfit id -> (frame refs, drawImage anchor); every other id up to 42 shows frame 0
OUTFITS = {8: ([1, 2], CENTRE), 24: ([3], TOP_LEFT), 42: ([13], CENTRE)}
for item in range(9):
    OUTFITS[25 + item] = ([4 + item], TOP_LEFT)
OUTFIT_COUNT = 43


def make_outfits():
    out = bytearray(3) + struct.pack(">H", len(FRAMES))
    for index in range(len(FRAMES)):
        out += struct.pack(">BH", 0, index)  # mode 0, its own source image
    out += struct.pack(">H", OUTFIT_COUNT) + b"\0"
    for outfit in range(OUTFIT_COUNT):
        refs, anchor = OUTFITS.get(outfit, ([0], TOP_LEFT))
        width, height = FRAMES[refs[0]][:2]
        out += struct.pack(">HBBhhHHB", 0, anchor, 0, 0, 0, width, height, 0)
        out += struct.pack(">HH", 0, len(refs)) + b"".join(struct.pack(">H", r) for r in refs)
    out += struct.pack(">HH", 1, len(PALETTE))
    out += b"".join(struct.pack(">I", rgb)[1:] for rgb in PALETTE) + struct.pack(">H", 0)
    return bytes(out)


def make_images():
    out = bytearray(5)
    for width, height, colour in FRAMES:
        out += struct.pack(">HH", width, height)
        for y in range(height):
            for x in range(width):
                edge = x in (0, width - 1) or y in (0, height - 1)
                out.append(1 if edge else colour)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Sound (/audio): slot 0 = a short beep, 0.2 s of 880 Hz as 8 kHz 16-bit mono PCM WAV.
# WAV rather than MIDI: on a machine without a sound device MicroEmulator's MIDI player reports
# STARTED forever, and a started player makes the staged loader wait.

def wav_tone(hz=880, seconds=0.2, rate=8000):
    count = int(rate * seconds)
    fade = count // 10
    samples = bytearray()
    for i in range(count):
        envelope = min(1.0, i / fade, (count - 1 - i) / fade)
        samples += struct.pack("<h", int(12000 * envelope * math.sin(2 * math.pi * hz * i / rate)))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate * 2, 2, 16)  # PCM, mono, 16-bit
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(samples)) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


FORMAT_MIDI, FORMAT_WAV, FORMAT_MP3 = 1, 2, 3
# one entry per slot (at most 3): (loop, lane, format, priority, data) or None for an empty slot
SOUNDS = [
    (False, 1, FORMAT_WAV, 50, wav_tone()),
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
# Self check (/$check): (label, [(flags, layout id, font)]); layout id 0 = no size limits,
# flags 0 = one line, 1 = wrapped, 2 = wrapped (strict)

CHECKS = [
    (1, [(1, 0, 3)]),
    (79, [(1, 0, 3)]),
]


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
