# Writes the game's data resources, placeholder art and music into the folder given:
#   python3 data/make_data.py src/main/resources
# Each resource is written in the order its reader reads it (GameThread for /Var, GameLogic for
# /Profession, DataReader for the rest).
import struct, zlib, os, sys
R = sys.argv[1]
os.makedirs(R + '/img', exist_ok=True)

def png(name, w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(R + '/img/' + name + '.png', 'wb').write(data)

images = {
 'tile': (24, 24, (60, 90, 60)), 'bar': (144, 26, (150, 110, 60)), 'barTile': (144, 26, (120, 80, 40)),
 'button': (116, 52, (70, 70, 140)), 'panel': (40, 24, (230, 210, 170)), 'icon': (48, 19, (200, 160, 40)),
 'selector': (44, 11, (255, 220, 0)), 'marker': (16, 11, (255, 255, 255)), 'frame': (27, 27, (110, 70, 30)),
 'digits': (80, 12, (255, 255, 255)), 'messageIcon': (30, 30, (0, 160, 220)), 'close': (9, 9, (200, 0, 0)),
 'header': (66, 51, (90, 50, 20)), 'menuIcons': (400, 21, (240, 240, 200)), 'head': (90, 90, (230, 180, 140)),
 'statIcons': (64, 17, (180, 180, 255)), 'number': (60, 9, (255, 255, 255)), 'value': (40, 12, (255, 255, 0)),
 'slot': (28, 28, (50, 50, 50)), 'highlight': (28, 28, (255, 255, 120)), 'iconOn': (240, 30, (80, 200, 80)),
 'iconOff': (240, 30, (100, 100, 100)), 'cursor': (20, 20, (40, 40, 40)), 'logo': (34, 34, (255, 140, 0)),
 'barFill': (15, 86, (60, 20, 20)), 'barFrame': (30, 90, (120, 100, 80)), 'barIcons': (41, 14, (255, 200, 200)),
 'chargeBar': (200, 24, (90, 90, 120)), 'chargeCursor': (4, 5, (255, 255, 255)), 'gaugeSegment': (16, 5, (40, 0, 0)),
 'hpBarFrame': (43, 7, (150, 150, 150)), 'skillSlot': (30, 30, (80, 60, 120)), 'skillKey': (21, 8, (255, 255, 255)),
 'skillIcons': (32, 16, (0, 200, 255)), 'softKey': (32, 14, (200, 200, 200)), 'smallDigits': (80, 12, (255, 255, 0)),
 'largeDigits': (140, 20, (255, 80, 0)), 'tileset': (128, 64, (200, 200, 220)), 'projectile': (32, 16, (255, 60, 60)),
 'cutscene': (240, 200, (30, 30, 90)), 'border': (150, 20, (160, 120, 60)), 'title': (120, 40, (220, 40, 40)),
 'subtitle': (120, 30, (40, 40, 220)), 'caption': (100, 20, (240, 240, 240)),
}
for i in range(7):
    images['skill%d' % i] = (24, 24, (100 + i * 20, 60, 160))
for n, (w, h, c) in images.items():
    png(n, w, h, c)

class W:
    def __init__(s): s.b = bytearray()
    def h(s, *v):
        for x in v: s.b += struct.pack('>h', x)
        return s
    def i(s, x): s.b += struct.pack('>i', x); return s
    def by(s, x): s.b += struct.pack('>b', x); return s
    def bo(s, x): s.b += struct.pack('>?', x); return s
    def u(s, t): e = t.encode('utf-8'); s.b += struct.pack('>H', len(e)) + e; return s
    def sk(s, vals): s.h(len(vals)); s.h(*vals); return s
    def strs(s, vals): s.h(len(vals)); [s.u(v) for v in vals]; return s
    def path(s, pts): s.h(len(pts)); [s.h(x, y) for x, y in pts]; return s
    def save(s, name): open(R + '/' + name, 'wb').write(bytes(s.b))

# /Var, in GameThread's order
v = W(); v.i(0); v.h(0, 0, 0); [v.u('') for _ in range(9)]
v.h(3)            # lives
v.h(0, 0, 0); v.h(5, 5, 1, 3); v.h(1000); v.h(0, 0, 0, 0)
[v.u('') for _ in range(4)]; [v.u('1') for _ in range(4)]
v.h(*[0] * 7); v.u('1'); v.u('0'); v.h(0, 0, 0, 0); v.sk([0])
v.h(16, 16); v.h(0); v.h(0, 0, 0, 0); v.u('')
v.sk([0, 1]); v.sk([0]); v.sk([0])
stats = [0] * 77
stats[47], stats[48], stats[49], stats[50], stats[51], stats[52] = 120, 60, 50, 12, 5, 0
stats[73], stats[74], stats[75], stats[76] = 100, 0, 0, 0
v.sk(stats); v.sk([0]); v.sk([0]); v.i(400); v.i(600); v.i(1000)
v.h(*[0] * 11); v.h(8); v.h(0, 0, 0, 0); v.u('menu.mid'); v.h(0); v.h(40); v.h(0, 0)
v.save('Var')

a = W(); labels = ['Hp', 'Mp', 'Sp', 'Tấn công', 'Phòng ngự', 'Né tránh', 'Bạo kích']
a.by(len(labels))
for l in labels:
    a.by(len(l)); a.b += l.encode('utf-16-be')
a.save('Att')

p = W(); p.h(8)
for pid in range(8):
    p.h(pid, 0)
    base = [80 + pid * 5, 40, 100, 10 + pid, 4, 50, 100]; grow = [10, 5, 0, 2, 1, 2, 5]
    for j in range(7):
        (p.i if j < 2 else p.h)(base[j]); p.h(grow[j])
p.save('Profession')

m = W(); m.strs(['Rừng Xanh', 'Hang Đá', 'Sông Băng', 'Núi Lửa', 'Đồng Cỏ', 'Thành Cổ', 'Làng Nhỏ', 'Đầm Lầy'])
m.h(8)
for i in range(8): m.h(i * 30, 0, 30, 30, 16, 10)
m.save('Maps')
W().u('title.mid').save('Sounds')
t = W(); t.strs(['Bật âm thanh?', 'Phím mềm trái: Tắt', 'Phím mềm phải: Bật'])
t.strs(['Phím mũi tên: đi', 'Phím 2 4 6 8: đi', 'FIRE hoặc 5: đánh', 'Giữ phím để lặp', 'Phím 0: tụ lực (cấp 5)',
        'Khi tụ lực, giữ 5:', 'tuyệt chiêu', 'FIRE: dùng vật phẩm', 'Hạ hết quân địch', 'để qua màn',
        'Mất hết mạng:', 'tải lại hoặc về menu', 'Lên cấp mở màn mới', 'Trang 2: xong', 'Chúc vui!'])
t.strs(['Hạ hết quân địch', 'Nhận vật phẩm', 'Mở các màn chơi'])
t.save('Text')
W().sk([0, -2, -4, -2]).sk([0, 2, 4, 2]).h(20, 110, 200, 80, 125).save('Layout')
W().path([(0, 2), (0, -2), (0, 1), (0, -1)]).path([(-8, 4)] * 8).path([(-14, 0)] * 10).sk(list(range(10))).save('Extras')

# the level: 20 x 24 cells of 16 px
MW, MH = 20, 24
objs = []   # (x, y, clip, box, oneShot, animating, animId)
layer2 = [-1] * (MW * MH); coll = [0] * (MW * MH)
def obj(col, row, clip, box=0, one=False, anim=True, aid=0):
    objs.append((col * 16 + 8, row * 16 + 8, clip, box, one, anim, aid)); layer2[row * MW + col] = len(objs) - 1
    return len(objs) - 1
for c in range(MW):
    for r in (0, MH - 1):
        obj(c, r, 0); coll[r * MW + c] = 1
for r in range(1, MH - 1):
    for c in (0, MW - 1):
        obj(c, r, 0); coll[r * MW + c] = 1
for c in range(5, 13):
    obj(c, 12, 0); coll[12 * MW + c] = 1
enemyA = obj(7, 7, 4, 0)
enemyB = obj(14, 16, 4, 1)
obj(3, 4, 5)                       # looping
obj(12, 4, 6)                      # holds its last frame
obj(3, 18, 7, one=True)            # plays once, then stops
mp = W().h(MW, MH, 3)
for l in range(3):
    for i in range(MW * MH): mp.h(layer2[i] if l == 2 else -1)
mp.b += bytes(coll); mp.save('Map')
o = W().h(len(objs))
for x, y, clip, box, one, an, aid in objs: o.h(x, y, clip, box).bo(one).bo(an).h(aid)
o.save('Objects')

lv = W().h(8)
for st in range(8): lv.h(0, 1).bo(st == 6).h(2 if st == 6 else 0)
lv.sk([0, 1]); lv.by(49).by(3); lv.save('Level')

ts = W().h(8)
for f in range(8): ts.h(f * 16, 0, 16, -8, -8).by(2)
ts.save('TileSet')
clips = [([0], -1), ([1, 2], -1), ([1, 2], -1), ([1, 2, 1], 1), ([3, 4], -1), ([3, 4], -1), ([4, 3], 2),
         ([5, 5, 5], 1), ([6, 6, 6], 1), ([5, 6], -1), ([6, 6], -1), ([6], -1), ([5, 6], -1), ([1, 2], -1), ([3, 4], -1)]
sp = W().h(len(clips))
for fr, lp in clips: sp.sk(fr).by(lp).h(0, 0, 16)
sp.sk([0]).sk([8] * 11).sk([10] * 13).sk([11, 11, 11]).h(12, -1, 0).save('Sprites')
npc = W().h(3)
npc.h(200, 100, 10, 0, 0, 2, -1); [npc.h(14, 14) for _ in range(4)]
npc.h(objs[enemyA][0], objs[enemyA][1], 30, 8, 2, 2, enemyA); [npc.h(4, 5) for _ in range(4)]
npc.h(objs[enemyB][0], objs[enemyB][1], 60, 10, 3, 2, enemyB); [npc.h(4, 5) for _ in range(4)]
npc.save('Npc')
en = W().h(2)
en.h(48, 48, 96, 96).by(3).by(1).h(4, 4, 4, 4, 5, 5, 5, 5, 6, 6)
en.h(40, 40, 80, 80).by(1).by(2).h(4, 4, 4, 4, 5, 5, 5, 5, 6, 6)
en.save('Enemy')
W().h(2).h(enemyA).by(1).h(enemyB).by(1).save('Groups')
W().h(0, 50).sk([1, 5]).save('Status')
sc = W().h(14)
for _ in range(14): sc.sk([0, 0, 0, 0])
sc.save('Script')
W().strs(['Nhận vật phẩm?', 'Đã nhận rồi', 'Nhận được kiếm +5', 'Hết mạng', 'Tải lại', 'Về menu']) \
   .strs(['Hoàn thành màn chơi', '', 'Quân địch đã bị hạ', 'Con đường đã mở', '', 'Cảm ơn đã chơi']).save('Dialog')
W().h(40, 6, 2000).save('Trigger')
he = W().h(4)
for kind, fr in ((1, [1, 2]), (2, [1, 2]), (3, [1, 2, 1]), (13, [1, 2] * 15)): he.h(kind).sk(fr)
he.h(2, 2, 2, 2, 3, 13); [he.h(1, 2) for _ in range(6)]
he.save('Hero')
W().h(1).h(0, 5).save('Items')
W().h(2).save('Boss')

# music: a type-0 MIDI of notes
def midi(name, notes):
    trk = bytearray()
    for n in notes:
        trk += b'\x00' + bytes([0x90, n, 80])
        trk += bytes([0x81, 0x70]) + bytes([0x80, n, 0])   # 240 ticks later
    trk += b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk)
    open(R + '/' + name, 'wb').write(data)
midi('sound1.mid', [60, 64, 67, 72, 67, 64, 60, 64, 67, 72, 76, 72])
midi('title.mid', [62, 66, 69, 74, 69, 66])
midi('menu.mid', [57, 60, 64, 69, 64, 60])
