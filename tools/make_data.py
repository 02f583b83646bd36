#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art (flat rectangles),
silent sounds, the string table and the item, skill, quest, level and dialog tables.
Run it from anywhere: python3 tools/make_data.py"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

def u8(v): return struct.pack(">B", v & 255)
def s8(v): return struct.pack(">b", v)
def u16(v): return struct.pack(">H", v & 65535)
def s16(v): return struct.pack(">h", v)
def s32(v): return struct.pack(">i", v)

class Sheet:
    """Modules (w, h, rgb), frames (pieces of module, x, y), animations (loop, steps of frame, ticks)."""
    def __init__(self):
        self.modules, self.frames, self.anims = [], {}, {}
    def rect(self, frame, x, y, w, h, rgb):
        self.modules.append((w, h, rgb))
        self.frames.setdefault(frame, []).append((len(self.modules) - 1, x, y))
    def anim(self, n, steps, loop=True):
        self.anims[n] = (loop, steps)
    def bytes(self):
        out = u16(len(self.modules))
        for w, h, rgb in self.modules:
            out += u8(w) + u8(h) + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255])
        count = max(self.frames) + 1 if self.frames else 0
        out += u16(count)
        for f in range(count):
            pieces = self.frames.get(f, [])
            out += u8(len(pieces)) + b"".join(u16(m) + s16(x) + s16(y) for m, x, y in pieces)
        count = max(self.anims) + 1 if self.anims else 0
        out += u16(count)
        for a in range(count):
            loop, steps = self.anims.get(a, (True, []))
            out += u8(1 if loop else 0) + u8(len(steps)) + b"".join(u16(f) + u8(t) for f, t in steps)
        return out

def archive(entries):
    return u16(len(entries)) + b"".join(s32(len(e)) for e in entries) + b"".join(entries)

def hud_sheet():
    s = Sheet()
    panel, dark, light, accent = 0x203060, 0x101828, 0x5070A0, 0xC0A040
    s.rect(1, 0, 0, 176, 40, panel)                          # message box
    s.rect(4, 0, 0, 176, 11, dark)                            # shop slot card
    s.rect(7, 0, 103, 176, 11, dark)                          # shop comparison row
    for d in range(20):                                       # digit frames 9-18 and 19-28
        s.rect(9 + d, 0, 1, 5, 7, 0xE0E0E0 if d < 10 else accent)
    s.rect(35, -10, -26, 20, 30, accent)                      # formation pick marker
    for i in range(5):
        s.rect(36 + i, 0, 0, 10, 10, [0xC04040, 0x4080C0, 0x40A040, 0xA0A040, 0xA040A0][i])
        s.rect(49 + i, 0, 1, 8, 8, [0xE06020, 0x40A0E0, 0x80C040, 0xE0E060, 0x9060E0][i])
        s.rect(84 + i, 0, 1, 8, 8, [0xC04040, 0x4080C0, 0x40A040, 0xA0A040, 0xA040A0][i])
    s.rect(41, 0, 1, 8, 8, 0x60C060)                          # consumable icon
    for f in (42, 44, 45, 46, 47, 48):                        # equipment field icons
        s.rect(f, 0, 1, 8, 8, 0x8090A0 + 0x0A0000 * (f - 42))
    s.rect(54, 0, -18, 176, 18, panel)                        # top strip; module 4 is the text line
    s.rect(54, 0, -2, 176, 2, light)
    s.rect(54, 4, -14, 4, 10, light)
    s.rect(54, 168, -14, 4, 10, light)
    s.rect(54, 40, -14, 96, 0, panel)
    s.rect(57, 0, 0, 120, 10, 0x304878)                       # highlight bar
    s.rect(61, 0, 0, 176, 170, 0x182838)                      # formation
    s.rect(62, 0, 0, 176, 150, 0x182838)                      # quest page
    s.rect(65, 0, 50, 176, 58, 0x182838)                      # save summary
    s.rect(66, 0, 0, 176, 176, 0x182838)                      # help
    s.rect(67, 8, 62, 160, 58, panel)                         # dialog panel
    s.rect(68, 0, 20, 120, 16, panel)                         # banner 3
    s.rect(69, 0, 0, 176, 174, 0x182838)                      # stock shop
    s.rect(83, 0, 20, 176, 16, panel)                         # banner 2
    s.rect(101, 0, 0, 176, 174, 0x182838)                     # equipment shop
    s.rect(125, 0, 184, 40, 16, light)                        # soft key label
    s.rect(126, 0, 180, 176, 16, panel)                       # bottom strip
    s.rect(139, 0, -12, 176, 72, panel)                       # dialog box area
    s.rect(141, 0, 0, 176, 10, panel)                         # dialog box row
    s.rect(143, 0, 0, 176, 2, light)
    s.rect(144, 0, 0, 176, 2, light)
    s.rect(145, 0, 0, 10, 9, light)                           # name tag end
    s.rect(147, 0, 0, 100, 25, dark)                          # party card
    s.rect(148, 0, 0, 64, 16, dark)                           # menu row
    s.rect(149, 0, 0, 176, 140, 0x182838)                     # settings
    s.rect(150, 0, 0, 164, 160, 0x182838)                     # main panel
    s.rect(151, 0, 0, 164, 18, panel)
    s.rect(152, 0, 0, 64, 16, 0x304878)                       # chosen menu row
    s.rect(153, 0, 0, 100, 60, dark)                          # item categories
    s.rect(160, 0, 0, 168, 112, dark)                         # lists
    s.rect(162, 0, 0, 176, 176, 0x182838)                     # status
    s.rect(170, 0, 0, 100, 10, 0x304878)                      # row highlight
    s.rect(174, 80, 122, 96, 54, dark)                        # candidate list
    s.rect(70, -7, -4, 6, 8, 0xFFFFFF)                        # cursor
    s.rect(72, -3, -2, 6, 4, 0xFFFFFF)                        # more-text mark
    s.rect(73, 0, 0, 5, 8, accent)                            # page arrows
    s.rect(74, -5, 0, 5, 8, accent)
    s.rect(75, 0, 0, 6, 4, 0x40E040)                          # rising and falling value arrows
    s.rect(76, 0, 4, 6, 4, 0xE04040)
    s.rect(77, -3, 0, 6, 4, accent)                           # scroll arrows
    s.rect(78, -3, 0, 6, 4, accent)
    s.rect(79, -8, -4, 16, 8, accent)                         # blinking mark
    s.rect(71, 0, 0, 0, 0, 0)                                 # nothing
    s.anim(2, [(70, 10)])
    s.anim(3, [(72, 6), (71, 4)])
    s.anim(4, [(73, 10)])
    s.anim(5, [(74, 10)])
    s.anim(6, [(76, 10)])
    s.anim(7, [(75, 10)])
    s.anim(8, [(77, 10)])
    s.anim(9, [(79, 8), (71, 4)])
    s.anim(10, [(78, 10)])
    s.anim(11, [(139, 1)] * 4, loop=False)                    # dialog box opens
    s.anim(12, [(139, 1)] * 3, loop=False)                    # dialog box closes
    return s.bytes()

def primary_sheet():
    s = Sheet()
    for k in range(6):                                        # area transition: bars opening
        h = 99 - 20 * k
        s.rect(k, 0, 0, 176, h, 0)
        s.rect(k, 0, 198 - h, 176, h, 0)
    s.rect(6, 0, 0, 0, 0, 0)
    for a in range(18):
        steps = [(k, 1) for k in range(7)]
        s.anim(a, steps if a % 2 else steps[::-1], loop=False)
    return s.bytes()

def title_sheet():
    s = Sheet()
    s.rect(0, 0, 0, 176, 208, 0x101830)
    s.rect(0, 28, 30, 120, 40, 0xC0A040)
    s.rect(0, 36, 38, 104, 24, 0x203060)
    return s.bytes()

def theme_sheet():
    s = Sheet()
    colors = [0x4080C0, 0x60A0D0, 0x305080, 0x806040, 0x4070A0, 0x506030, 0x708090, 0x203040,
              0x805030, 0x406080, 0x604060, 0x507050, 0x304070, 0x806070, 0x202020]
    for m, c in enumerate(colors):
        s.rect(m, 0, 18, 176, 70, c)
        s.rect(m, 0, 88, 176, 104, (c >> 1) & 0x7F7F7F)
        s.rect(m, 68, 88, 40, 104, 0x807050)
        s.anim(m, [(m, 10)])
    return s.bytes()

def hero_sheet(member):
    s = Sheet()
    c = [0xC04040, 0x4080C0, 0x40A040, 0xA0A040, 0xA040A0][member]
    for f, dy in ((0, 0), (1, -1)):
        s.rect(f, -6, -20 + dy, 12, 20, c)
        s.rect(f, -4, -28 + dy, 8, 8, 0xF0C8A0)
    s.anim(0, [(0, 8), (1, 8)])
    return s.bytes()

def wav():
    data = bytes(800)                                         # 0.1 s of silence, 8 kHz 8-bit mono
    fmt = b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + fmt + b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body

def midi():
    events = bytes([0x00, 0xC0, 0x00, 0x83, 0x60, 0xFF, 0x2F, 0x00])   # a program change, a rest, end
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events

# ---- tables ------------------------------------------------------------------------------------
# consumables: name, kind, target, stat, min, max, buy, sell, category flags
ITEMS = [("Herb", 2, 0, 0, 30, 40, 20, 10, 4), ("Tonic", 2, 1, 0, 40, 60, 80, 40, 4),
         ("Ether", 3, 2, 0, 15, 20, 60, 30, 4), ("Mana Mist", 3, 3, 0, 10, 15, 150, 75, 4),
         ("Power Seed", 5, 0, 30, 2, 3, 300, 150, 64), ("Potion", 2, 0, 0, 50, 50, 30, 15, 4),
         ("Mana Drop", 3, 2, 0, 30, 30, 40, 20, 4), ("Old Key", 0, 0, 0, 0, 0, 0, 0, 64),
         ("Life Seed", 5, 0, 28, 10, 15, 300, 150, 64), ("Spirit Seed", 5, 0, 29, 5, 8, 300, 150, 64),
         ("Guard Seed", 5, 0, 31, 2, 3, 300, 150, 64), ("Mind Seed", 5, 0, 32, 2, 3, 300, 150, 64),
         ("Skill Seed", 5, 0, 33, 2, 3, 300, 150, 64), ("Swift Seed", 5, 0, 34, 2, 3, 300, 150, 64),
         ("Clover", 5, 0, 35, 2, 3, 300, 150, 64), ("Gem", 0, 0, 0, 0, 0, 0, 200, 64),
         ("Bread", 2, 0, 0, 10, 15, 8, 4, 4), ("Soup", 2, 1, 0, 15, 20, 30, 15, 4),
         ("Honey", 2, 0, 0, 80, 100, 60, 30, 4), ("Royal Jelly", 2, 1, 0, 90, 120, 200, 100, 4),
         ("Mint", 3, 2, 0, 5, 10, 20, 10, 4), ("Tea", 3, 3, 0, 5, 8, 50, 25, 4),
         ("Blue Berry", 3, 2, 0, 40, 50, 90, 45, 4), ("Star Water", 3, 3, 0, 30, 40, 250, 125, 4),
         ("Feather", 0, 0, 0, 0, 0, 0, 30, 64), ("Fang", 0, 0, 0, 0, 0, 0, 40, 64),
         ("Shell", 0, 0, 0, 0, 0, 0, 25, 64), ("Pearl", 0, 0, 0, 0, 0, 0, 300, 64),
         ("Medicine", 2, 0, 0, 120, 150, 120, 60, 4), ("Hi-Tonic", 2, 1, 0, 100, 150, 400, 200, 4),
         ("Hi-Ether", 3, 2, 0, 60, 80, 200, 100, 4), ("Map", 0, 0, 0, 0, 0, 0, 0, 64)]
STAT_NAMES = {28: "max HP", 29: "max MP", 30: "attack", 31: "defense", 32: "magic", 33: "accuracy",
              34: "evasion", 35: "luck"}

def item_text(kind, target, stat, lo, hi):
    span = "%d" % lo if lo == hi else "%d-%d" % (lo, hi)
    if kind == 2:
        return "Restores %s HP to %s." % (span, "the party" if target == 1 else "one member")
    if kind == 3:
        return "Restores %s MP to %s." % (span, "the party" if target == 3 else "one member")
    if kind == 5:
        return "Raises one member's %s by %s." % (STAT_NAMES[stat], span)
    return "Cannot be used. Some shops buy it."

# equipment: name, field, members mask, availability, required level, attack, magic, accuracy,
# bonus stat, bonus, buy, sell
EQUIP = [("Short Sword", 4, 1, 2, 0, 8, 0, 2, -1, 0, 100, 50),
         ("Long Sword", 4, 9, 2, 102, 14, 0, 3, 0, 2, 400, 200),
         ("Oak Staff", 4, 2, 2, 0, 4, 8, 0, -1, 0, 90, 45),
         ("Rune Staff", 4, 2, 2, 0, 5, 14, 0, 2, 3, 500, 250),
         ("Iron Axe", 4, 4, 2, 0, 10, 0, 0, -1, 0, 150, 75),
         ("Bow", 4, 8, 2, 0, 7, 0, 6, -1, 0, 120, 60),
         ("Spear", 4, 16, 2, 0, 12, 0, 1, -1, 0, 160, 80),
         ("Great Axe", 4, 20, 2, 104, 18, 0, 0, -1, 0, 900, 450),
         ("Cloth Tunic", 0, 31, 2, 0, 0, 0, 0, 1, 3, 40, 20),
         ("Leather Vest", 0, 31, 2, 0, 0, 0, 0, 1, 6, 110, 55),
         ("Chain Mail", 0, 21, 1, 0, 0, 0, 0, 1, 10, 300, 150),
         ("Leather Cap", 1, 31, 2, 0, 0, 0, 0, 1, 2, 50, 25),
         ("Iron Helm", 1, 21, 2, 0, 0, 0, 0, 1, 4, 140, 70),
         ("Buckler", 2, 5, 2, 0, 0, 0, 0, 1, 3, 80, 40),
         ("Tower Shield", 2, 20, 2, 103, 0, 0, 0, 1, 7, 350, 175),
         ("Sandals", 3, 31, 2, 0, 0, 0, 0, 4, 2, 30, 15),
         ("Boots", 3, 31, 2, 0, 0, 0, 0, 4, 4, 90, 45),
         ("Power Ring", 5, 31, 2, 0, 0, 0, 0, 0, 5, 600, 300),
         ("Charm", 5, 31, 2, 0, 0, 0, 0, 5, 5, 200, 100),
         ("Amulet", 5, 31, 0, 0, 0, 4, 0, 2, 2, 0, 400),
         ("Knife", 4, 31, 2, 0, 3, 0, 1, -1, 0, 30, 15),
         ("Hood", 1, 10, 2, 0, 0, 0, 0, 3, 2, 60, 30),
         ("Robe", 0, 10, 2, 0, 0, 3, 0, 1, 2, 120, 60),
         ("Greaves", 3, 21, 2, 0, 0, 0, 0, 1, 3, 100, 50)]
FIELD_NAMES = ["body", "head", "arm", "feet", "hand", "neck"]
STAT_COLUMNS = ["attack", "defense", "magic", "accuracy", "evasion", "luck"]

def equip_text(e):
    name, field, mask, avail, level, atk, mag, acc, bstat, bonus = e[:10]
    parts = ["%s %+d" % (label, v) for label, v in (("Atk", atk), ("Mag", mag), ("Acc", acc)) if v]
    if bstat >= 0:
        parts.append("%s %+d" % (STAT_COLUMNS[bstat], bonus))
    text = "Worn on the %s. %s." % (FIELD_NAMES[field], ", ".join(parts) or "No bonus")
    return text + (" From level %d." % level if level else "")

ELEMENTS = ["Fire", "Water", "Wind", "Earth", "Light", ""]
# skills per member: name, level, element, cost
SKILLS = [
    [("Slash", 1, 5, 0), ("Guard Break", 1, 5, 4), ("Flame Edge", 1, 0, 6), ("Rally", 3, 4, 8),
     ("Whirl", 5, 2, 10), ("Stone Cut", 8, 3, 12), ("Tidal Blade", 12, 1, 14), ("Valor", 16, 4, 16),
     ("Meteor", 20, 0, 24), ("Gale Rush", 24, 2, 20), ("Quake", 28, 3, 26), ("Final Strike", 32, 5, 40)],
    [("Spark", 1, 0, 3), ("Splash", 1, 1, 3), ("Breeze", 1, 2, 3), ("Pebble", 1, 3, 3),
     ("Glow", 1, 4, 3), ("Heal", 1, 4, 5), ("Fireball", 1, 0, 8), ("Ice Lance", 1, 1, 8),
     ("Cyclone", 1, 2, 8), ("Rockfall", 1, 3, 8), ("Holy Ray", 1, 4, 10), ("Nova", 5, 0, 30)],
    [("Bash", 1, 5, 0), ("Taunt", 1, 5, 2), ("Iron Wall", 4, 3, 6), ("Cleave", 8, 5, 8),
     ("Earth Split", 12, 3, 12), ("Shield Bash", 16, 5, 10), ("Titan", 22, 3, 20)],
    [("Aim", 1, 5, 2), ("Twin Shot", 1, 2, 4), ("Fire Arrow", 3, 0, 6), ("Frost Arrow", 6, 1, 6),
     ("Rain of Arrows", 10, 2, 14), ("Snipe", 14, 5, 10), ("Light Arrow", 18, 4, 16), ("Storm", 24, 2, 22)],
    [("Thrust", 1, 5, 0), ("Leap", 1, 2, 4), ("Drake Fang", 6, 0, 10), ("Pierce", 10, 5, 8),
     ("Sky Dive", 15, 2, 14), ("Dragon Soul", 22, 0, 24)]]

def skill_text(member, element, cost):
    kind = ("%s skill" % ELEMENTS[element]) if ELEMENTS[element] else "Skill"
    return "%s of %s. Uses %d MP." % (kind, NAMES[member], cost) if cost else "%s of %s. Free to use." % (kind, NAMES[member])

NAMES = ["Ren", "Mika", "Jun", "Sora", "Kai"]
AREAS = ["Willow Village", "Willow Road", "Green Field", "Old Mill", "River Ford", "Dark Wood",
         "Hill Pass", "Stone Bridge", "Lake Shore", "Ruined Fort", "Cliff Path", "Mountain Camp",
         "Sky Tower", "Castle Gate", "Trial Grounds"]
LEVELS = [(0, 0), (2, 1), (4, 0), (5, 2), (7, 0), (9, 3), (12, 1), (14, 0)]
QUESTS = [("Village Watch", "Keep watch over the village and help the people on the road.", 205, 1, 0),
          ("Lost Cart", "Find the merchant's cart that went missing on the field.", 205, 2, 5),
          ("Mill Trouble", "Learn who stops the mill from turning at night.", 206, 4, 8),
          ("Dark Wood", "Cross the dark wood and bring word to the fort.", 206, 6, 10),
          ("Bridge Guard", "Hold the stone bridge until help arrives.", 207, 9, 14),
          ("The Ruined Fort", "Search the ruined fort for the missing scouts.", 207, 12, 18),
          ("Tower Climb", "Climb the sky tower and light its beacon.", 208, 16, 24),
          ("Final Trial", "Face the trial at the castle gate.", 208, 20, 0)]

def strings():
    s = {0: NAMES[0], 1: NAMES[1], 2: NAMES[2], 3: NAMES[3], 4: NAMES[4],
         40: "G", 41: "Lv", 42: "Next", 43: ":", 44: "----", 45: "to", 46: ">", 47: "On", 48: "Off",
         49: "Yes", 50: "No", 51: "Max", 54: "Record",
         64: "Items", 65: "Status", 66: "Quest", 67: "Skills", 68: "Formation", 69: "Settings",
         70: "", 71: "Back", 72: "Menu", 75: "Switch", 82: "Select",
         85: "Supplies", 87: "Valuables", 88: "Exp",
         89: "Str", 90: "Def", 91: "Int", 92: "Dex", 93: "Eva", 94: "Luck", 95: "Class", 96: "Atk",
         98: "Mag", 99: "Acc",
         100: "Body", 101: "Head", 102: "Arm", 103: "Feet", 104: "Weapon", 105: "Neck", 106: "Gear",
         107: "Stage", 108: "Extra", 109: "Name", 110: "Info", 111: "Rank", 112: "Level", 116: "Quest",
         119: "Armory", 120: "Store",
         141: "Turn the sound on?", 142: "No quest yet.", 144: "Save", 145: "Load", 146: "Sound",
         147: "Title", 148: "Quit", 152: "Help",
         162: "will be replaced.", 163: "Save anyway?", 164: "saved.", 165: "Progress not saved",
         166: "will be lost. Go on?", 167: "loaded.", 168: "Leaving for the title.",
         169: "Save the game", 170: "before you go?", 171: "Press any key",
         185: "Buy", 186: "Sell", 189: "Held", 191: "Gold", 192: "Amount", 193: "Cost",
         194: "Amount", 195: "Income", 198: " x", 199: " buy?", 200: " sell?", 202: "Not enough gold.",
         205: "Novice", 206: "Adept", 207: "Veteran", 208: "Hero",
         273: "Keys", 274: "Party", 275: "Shops", 276: "Saving",
         277: "Up and down move the cursor.", 278: "5 or the middle key confirms.",
         279: "The right soft key goes back.", 280: "The left soft key opens the menu.",
         281: "Left and right change pages and amounts.", 282: "Key 1 opens the store.",
         283: "Key 3 opens the armory.", 284: "Hidden, the game pauses.",
         285: "Sound is switched in the settings.",
         287: "Up to five members travel together. Three stand in front; the others wait behind. Change places in the formation screen.",
         288: "The store sells supplies; the armory sells gear.", 289: "Sell what you do not need for gold.",
         290: "Save from the settings. Continue on the title starts from the last record.",
         292: "New game", 293: "Continue", 294: "Help", 295: "Quit", 296: "Exit"}
    for i, q in enumerate(QUESTS):
        s[210 + i], s[220 + i] = q[0], q[1]
    for i, a in enumerate(AREAS):
        s[230 + i] = a
    for i in range(8):
        s[250 + i] = "Chapter %d|%s" % (i + 1, QUESTS[i][0])
    s.update({258: "Morning already? The village is quiet today.",
              259: "Ren! The elder is asking for you. Something has happened on the road.",
              260: "Then we go at once. Mika, Jun, are you ready?|Sora keeps watch from behind.",
              261: "Objective", 262: "Speak with the elder, then keep watch over the village.",
              263: "The cart went this way. Look, the tracks turn off the road.",
              264: "Keep your eyes open. Thieves hide in the tall grass.",
              265: "Use the left soft key to open the menu. Items, gear and the formation are there. Key 1 opens the store and key 3 the armory.",
              266: "The mill stands still. Nobody has seen the miller for days.",
              267: "The wheel was stopped on purpose. Someone does not want it to turn.",
              268: "Something waits ahead. Stay together.",
              269: "A bell rings somewhere across the fields."})
    for i, it in enumerate(ITEMS):
        s[300 + i], s[340 + i] = it[0], item_text(*it[1:6])
    for i, e in enumerate(EQUIP):
        s[380 + i], s[410 + i] = e[0], equip_text(e)
    sid = 0
    for m, row in enumerate(SKILLS):
        for name, level, element, cost in row:
            s[440 + sid], s[490 + sid] = name, skill_text(m, element, cost)
            sid += 1
    return s

def dialogs():
    cmd = lambda op, a, b, text: u8(op) + u8(a) + u8(b) + u16(text)
    end = cmd(0, 0, 0, 0)
    scripts = []
    for level in range(8):
        if level == 0:
            body = (cmd(1, 0, 0, 250) + cmd(2, 0, 0, 258) + cmd(2, 0, 1, 259) + cmd(2, 1, 41, 269)
                    + cmd(2, 0, 0, 260) + cmd(5, 2, 0, 261) + cmd(3, 0, 0, 262))
        elif level == 1:
            body = (cmd(1, 0, 0, 251) + cmd(4, 2, 0, 265) + cmd(2, 0, 3, 263) + cmd(2, 1, 41, 264)
                    + cmd(5, 3, 0, 261) + cmd(3, 0, 0, 220 + level))
        elif level == 2:
            body = cmd(1, 0, 0, 252) + cmd(4, 3, 0, 266) + cmd(2, 0, 1, 267) + cmd(3, 0, 0, 222)
        else:
            body = cmd(1, 0, 0, 250 + level) + cmd(2, 0, 0, 268) + cmd(3, 0, 0, 220 + level)
        scripts.append(body + end)
    offsets, pos = b"", 16
    for body in scripts:
        offsets += u16(pos)
        pos += len(body)
    return offsets + b"".join(scripts)

def main():
    os.makedirs(OUT, exist_ok=True)
    def write(name, data):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    write("MM", archive([primary_sheet(), title_sheet(), hud_sheet(), theme_sheet()]))
    write("SND", archive([wav() for _ in range(9)] + [midi() for _ in range(13)]))
    for m in range(5):
        write("SvcChara00%d.bsprite" % m, hero_sheet(m))
    write("_LVLUPEXPTBL.ARRAY", u16(99) + b"".join(s32(10 * l * l + 20 * l) for l in range(1, 100)))
    write("ITM0", u16(len(ITEMS)) + b"".join(
        u16(300 + i) + u16(340 + i) + u8(it[8]) + u8(it[1]) + u8(it[2]) + u8(it[3]) + u16(it[4]) + u16(it[5])
        + u16(it[6]) + u16(it[7]) + u8(31) + u8(2) + u8(0) + s8(-1) + s16(0) * 4 for i, it in enumerate(ITEMS)))
    write("ITM1", u16(len(EQUIP)) + b"".join(
        u16(380 + i) + u16(410 + i) + u8(e[1]) + u8(0) * 3 + u16(0) * 2 + u16(e[10]) + u16(e[11])
        + u8(e[2]) + u8(e[3]) + u8(e[4]) + s8(e[8]) + s16(e[5]) + s16(e[6]) + s16(e[7]) + s16(e[9])
        for i, e in enumerate(EQUIP)))
    rows, sid = b"", 0
    for m, row in enumerate(SKILLS):
        for name, level, element, cost in row:
            rows += u8(m) + u8(level) + u8(element) + u8(cost) + u16(440 + sid) + u16(490 + sid)
            sid += 1
    write("SKL", rows)
    write("QST", b"".join(u16(210 + i) + u16(220 + i) + u16(q[2]) + u8(q[3]) + u8(q[4]) for i, q in enumerate(QUESTS)))
    write("LVL", b"".join(u8(m) + u8(sp) for m, sp in LEVELS))
    write("DLG", dialogs())
    with open(os.path.join(OUT, "STR"), "w", encoding="utf-8") as f:
        for k, v in sorted(strings().items()):
            f.write("%d %s\n" % (k, v))

if __name__ == "__main__":
    main()
