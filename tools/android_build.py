#!/usr/bin/env python3
"""The Android build steps that Maven can't do, run by exec-maven-plugin in generate-sources.

No Android SDK, Gradle or aapt2 here: Debian's aapt (v1) links the resources against Debian's
framework-res.apk (API 29). Reads target/aars/*.aar (copied there by maven-dependency-plugin),
src/main/{AndroidManifest.xml,res,assets} and the hand-kept src/main/java/<package>/R.java. Writes
  target/classes/                   the classes of every AAR (classes.jar, libs/*.jar)
  target/android/resources.ap_      linked resources of the app and all AARs, with R.java's ids
  target/generated-sources/android  R classes of the AAR packages, ViewBinding classes
  target/test-classes/com/android/tools/test_config.properties   read by Robolectric
usage: android_build.py PACKAGE MIN_SDK TARGET_SDK ANDROID_ALL_JAR
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

PKG, MIN_SDK, TARGET_SDK, ANDROID_ALL = sys.argv[1:5]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')
W, GEN = T + '/android', T + '/generated-sources/android'
ET.register_namespace('xliff', 'urn:oasis:names:tc:xliff:document:1.2')
NS_A, NS_T = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def aapt(*args):
    r = subprocess.run(['aapt', *args], capture_output=True, text=True)
    noise = re.compile(r'^(ResourceType W .*(entry count|beyond type entryCount|larger than entry count)'
                       r'|warning: Package not found for resource #0101).*\n?', re.M)
    sys.stderr.write(noise.sub('', r.stderr))
    if r.returncode:
        sys.exit(f'aapt {args[0]} failed')
    return r.stdout


for d in (W, GEN):
    shutil.rmtree(d, ignore_errors=True)

# 1. AARs: classes into target/classes (so they are on the compile and test class path), res kept apart
libs = []  # (package, dir)
for aar in sorted(glob.glob(T + '/aars/*.aar')):
    d = f'{W}/aar/{os.path.basename(aar)[:-4]}'
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n.startswith('res/') or n in ('AndroidManifest.xml', 'R.txt'):
                z.extract(n, d)
            elif n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(T + '/classes')
    libs.append((ET.parse(d + '/AndroidManifest.xml').getroot().get('package'), d))
lib_res = [d + '/res' for _, d in libs if os.path.isdir(d + '/res')]

# 2. Make the AARs' aapt2-era resources acceptable to aapt v1
macros = {}
for f in [f for r in lib_res for f in glob.glob(r + '/values*/*.xml')]:
    for m in ET.parse(f).getroot().iter('macro'):
        macros[m.get('name')] = (m.text or '').strip()


def expand(s):
    while '@macro/' in s:
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
    return s


for r in lib_res:
    for f in glob.glob(r + '/*/*.xml'):
        old = read(f)
        new = expand(old)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            root = ET.fromstring(new)
            for e in list(root):
                if e.tag == 'macro':
                    root.remove(e)
                elif e.tag == 'id':  # <id name=".."/> is aapt2-only
                    e.tag = 'item'
                    e.set('type', 'id')
                elif e.tag == 'dimen' and (e.text or '').strip().endswith('%'):  # fractions
                    e.tag = 'item'
                    e.set('type', 'dimen')
                elif e.tag == 'declare-styleable':  # no duplicates, no formats on android: attrs
                    seen = set()
                    for a in list(e):
                        if a.get('name') in seen:
                            e.remove(a)
                        seen.add(a.get('name'))
                        if a.get('name', '').startswith('android:'):
                            a.attrib.pop('format', None)
            new = ET.tostring(root, encoding='unicode')
        else:
            new = new.replace('="@id/', '="@+id/')  # aapt v1 wants ids declared before use
        if new != old:
            write(f, new)

# 3. A small include with the framework resources newer than Debian's framework-res.apk (API 29) that
#    the AARs name (android:lStar, @android:color/system_*), at their ids in android-all.
have = set(re.findall(r'spec resource 0x\w+ android:(\w+/[\w.]+):', aapt('dump', 'resources', FRAMEWORK)))
refs = set()
for r in lib_res + ['src/main/res']:
    for f in glob.glob(r + '/*/*.xml'):
        s = read(f)
        refs |= {'attr/' + n for g in re.findall(r'\bandroid:(\w+)\s*=|name="android:(\w+)"|\?android:(?:attr/)?(\w+)', s)
                 for n in g if n}
        refs |= set(re.findall(r'@\*?android:(\w+/[\w.]+)', s))
missing = sorted(refs - have)
ext = ''
if missing:
    ids, cls = {}, None
    out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL] +
                         sorted({'android.R$' + m.split('/')[0] for m in missing}),
                         capture_output=True, text=True, check=True).stdout
    for line in out.splitlines():
        c = re.match(r'public final class android\.R\$(\w+)', line)
        cls = c.group(1) if c else cls
        f = re.search(r'static final int (\w+) = (-?\d+);', line)
        if f:
            ids[f'{cls}/{f.group(1)}'] = int(f.group(2))
    vals = {'attr': '<attr name="%s" format="float|integer|boolean|color|dimension|reference|string"/>',
            'color': '<color name="%s">#0000</color>', 'dimen': '<dimen name="%s">0dp</dimen>',
            'string': '<string name="%s"/>', 'integer': '<integer name="%s">0</integer>',
            'bool': '<bool name="%s">false</bool>', 'id': '<item type="id" name="%s"/>'}
    lines = []
    for m in missing:
        t, n = m.split('/')
        if m not in ids or t not in vals:
            sys.exit(f'android:{m} is used but is not in Debian framework-res.apk nor android-all')
        lines += ['  ' + vals[t] % n, f'  <public type="{t}" name="{n}" id="0x{ids[m]:08x}"/>']
    write(f'{W}/ext/res/values/values.xml', '<resources>\n%s\n</resources>\n' % '\n'.join(lines))
    write(f'{W}/ext/AndroidManifest.xml', '<manifest package="android"/>\n')
    ext = W + '/ext.apk'
    aapt('package', '-f', '-x', '-M', W + '/ext/AndroidManifest.xml', '-S', W + '/ext/res', '-F', ext)

# 4. public.xml from the hand-kept R.java, so the table gets its ids. aapt v1 insists that type 0x01
#    is attr; if R.java has another type there, that type is linked at a free type id and swapped after.
rjava = read(f'src/main/java/{PKG.replace(".", "/")}/R.java')
rjava = re.sub(r'\w+\(\)\s*\{\s*\}', '', rjava)  # the private constructors' empty bodies
app = [(t, n, int(v, 0)) for t, body in re.findall(r'class\s+(\w+)\s*\{([^{}]*)\}', rjava)
       for n, v in re.findall(r'\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', body)]
# Only what exists in src/main/res is pinned (aapt refuses a public symbol with no resource); every
# R.id entry is declared below, so ids always exist.
have = set()
for f in glob.glob('src/main/res/*/*'):
    d = os.path.basename(os.path.dirname(f)).split('-')[0]
    if d == 'values':
        for e in ET.parse(f).getroot():
            t = e.get('type') if e.tag == 'item' else {'string-array': 'array', 'integer-array': 'array'}.get(e.tag, e.tag)
            have.add((t, e.get('name', '').replace('.', '_')))
    else:
        have.add((d, os.path.basename(f).split('.')[0]))
app = [(t, n, v) for t, n, v in app if t == 'id' or (t, n) in have]
type_ids = {t: v >> 16 & 0xff for t, n, v in app}
swap = {}
first = [t for t, i in type_ids.items() if i == 1 and t != 'attr']
if first:
    free = min(set(range(2, 256)) - set(type_ids.values()))
    swap = {1: free, free: 1}
dotted = {}  # R field name -> resource name (styles have dots)
for f in glob.glob('src/main/res/values*/*.xml') + [f for r in lib_res for f in glob.glob(r + '/values*/*.xml')]:
    for e in ET.parse(f).getroot():
        if '.' in e.get('name', ''):
            dotted[e.get('name').replace('.', '_')] = e.get('name')
pub = ['<resources>'] + [f'  <item type="id" name="{n}"/>' for t, n, v in app if t == 'id']
for t, n, v in app:
    v = v & 0xff00ffff | swap.get(v >> 16 & 0xff, v >> 16 & 0xff) << 16
    pub.append(f'  <public type="{t}" name="{dotted.get(n, n)}" id="0x{v:08x}"/>')
write(W + '/public/values/public.xml', '\n'.join(pub + ['</resources>', '']))

# 5. Manifest (with the package and uses-sdk that Gradle would add) and aapt
manifest = read('src/main/AndroidManifest.xml')
if not re.search(r'<manifest[^>]*\spackage=', manifest):
    manifest = manifest.replace('<manifest', f'<manifest package="{PKG}"', 1)
if '<uses-sdk' not in manifest:
    manifest = re.sub(r'(<manifest[^>]*>)', r'\1\n    <uses-sdk android:minSdkVersion="%s" android:targetSdkVersion="%s"/>'
                      % (MIN_SDK, TARGET_SDK), manifest, count=1)
write(W + '/AndroidManifest.xml', manifest)
args = ['package', '-f', '--auto-add-overlay', '-M', W + '/AndroidManifest.xml', '-F', W + '/resources.ap_',
        '-J', W + '/r', '--output-text-symbols', W + '/r', '-I', FRAMEWORK,
        '-S', W + '/public', '-S', 'src/main/res'] + [a for r in lib_res for a in ('-S', r)]
if ext:
    args[args.index('-I'):args.index('-I')] = ['-I', ext]  # first, or aapt misses ids past API 29's
if os.path.isdir('src/main/assets'):
    args += ['-A', 'src/main/assets']
os.makedirs(W + '/r')
aapt(*args)


# 6. Swap the type ids (see 4) in resources.arsc, in every compiled XML file and in R.txt
def rid(v):
    return v & 0xff00ffff | swap.get(v >> 16 & 0xff, v >> 16 & 0xff) << 16 if v >> 24 == 0x7f else v


def fix_id(b, o):
    struct.pack_into('<I', b, o, rid(struct.unpack_from('<I', b, o)[0]))


def fix_value(b, o):  # Res_value: size, res0, dataType, data; references and attributes
    if b[o + 3] in (1, 2, 7, 8):
        fix_id(b, o + 4)


def fix_arsc(b):
    p = struct.unpack_from('<H', b, 2)[0]
    while p < len(b):
        typ, hsz, size = struct.unpack_from('<HHI', b, p)
        if typ == 0x0200:  # package
            sp = p + struct.unpack_from('<I', b, p + 268)[0]  # its type-name string pool
            offs = sp + struct.unpack_from('<H', b, sp + 2)[0]
            x, y = (offs + 4 * (i - 1) for i in sorted(swap))
            b[x:x + 4], b[y:y + 4] = b[y:y + 4], b[x:x + 4]
            q = p + hsz
            while q < p + size:
                ctyp, chsz, csize = struct.unpack_from('<HHI', b, q)
                if ctyp in (0x0201, 0x0202):  # type, type spec
                    b[q + 8] = swap.get(b[q + 8], b[q + 8])
                if ctyp == 0x0201:
                    count, start = struct.unpack_from('<II', b, q + 12)
                    for i in range(count):
                        off = struct.unpack_from('<I', b, q + chsz + 4 * i)[0]
                        if off == 0xffffffff:
                            continue
                        e = q + start + off
                        esize, eflags = struct.unpack_from('<HH', b, e)
                        if eflags & 1:  # bag: parent, count, then (name, value) pairs
                            fix_id(b, e + 8)
                            for j in range(struct.unpack_from('<I', b, e + 12)[0]):
                                fix_id(b, e + esize + 12 * j)
                                fix_value(b, e + esize + 12 * j + 4)
                        else:
                            fix_value(b, e + esize)
                q += csize
        p += size


def fix_xml(b):
    p = 8
    while p < len(b):
        typ, hsz, size = struct.unpack_from('<HHI', b, p)
        if typ == 0x0180:  # resource map
            for o in range(p + hsz, p + size, 4):
                fix_id(b, o)
        elif typ == 0x0102:  # start element
            start, asize, count = struct.unpack_from('<HHH', b, p + hsz + 8)
            for i in range(count):
                fix_value(b, p + hsz + start + asize * i + 12)
        elif typ == 0x0104:  # cdata
            fix_value(b, p + hsz + 4)
        p += size


if swap:
    ap = W + '/resources.ap_'
    with zipfile.ZipFile(ap) as zin, zipfile.ZipFile(ap + '.tmp', 'w') as zout:
        for info in zin.infolist():
            b = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(b)
            elif b[:4] == b'\x03\x00\x08\x00':
                fix_xml(b)
            zout.writestr(info, bytes(b))
    os.replace(ap + '.tmp', ap)
rtxt = re.sub(r'0x7f[0-9a-f]{6}', lambda m: '0x%08x' % rid(int(m.group(0), 16)), read(W + '/r/R.txt'))
write(W + '/r/R.txt', rtxt)

# 7. The table must have R.java's ids; then R classes for the AAR packages from their R.txt
final = {}
for line in rtxt.splitlines():
    jtype, rtype, name, value = line.split(' ', 3)
    final[rtype, name] = (jtype, value)
wrong = [f'R.{t}.{n}' for t, n, v in app if final.get((t, n), ('', ''))[1] != f'0x{v:08x}']
if wrong:
    sys.exit('not in the resources, or at another id: ' + ', '.join(wrong))
for pkg in sorted({p for p, d in libs if os.path.exists(d + '/R.txt') and os.path.getsize(d + '/R.txt')}):
    classes = {}
    for p, d in libs:
        if p == pkg and os.path.exists(d + '/R.txt'):
            for line in read(d + '/R.txt').splitlines():
                _, rtype, name, _ = line.split(' ', 3)
                if (rtype, name) in final:
                    jtype, value = final[rtype, name]
                    classes.setdefault(rtype, {})[name] = f'public static final {jtype} {name} = {value};'
    write(f'{GEN}/{pkg.replace(".", "/")}/R.java', f'package {pkg};\n\npublic final class R {{\n' + ''.join(
        f'  public static final class {t} {{\n' + ''.join(f'    {f}\n' for f in fs.values()) + '  }\n'
        for t, fs in classes.items()) + '}\n')

# 8. ViewBinding classes, as the Android Gradle plugin generates them from res/layout*/*.xml
WIDGET = {'View': 'android.view.View', 'ViewStub': 'android.view.ViewStub', 'SurfaceView': 'android.view.SurfaceView',
          'TextureView': 'android.view.TextureView', 'WebView': 'android.webkit.WebView', 'fragment': 'android.view.View'}


def camel(s, upper):
    parts = [p for p in s.split('_') if p]
    s = ''.join(p[0].upper() + p[1:] for p in parts)
    return s if upper else s[0].lower() + s[1:]


def view_type(e):
    if e.get(NS_T + 'viewBindingType'):
        t = e.get(NS_T + 'viewBindingType')
    elif e.tag == 'include':
        return f'{PKG}.databinding.{camel(e.get("layout").split("/")[-1], True)}Binding'
    else:
        t = e.get('class') if e.tag == 'view' else e.tag
    return t if '.' in t else WIDGET.get(t, 'android.widget.' + t)


layouts = {}
for f in sorted(glob.glob('src/main/res/layout*/*.xml')):
    layouts.setdefault(os.path.basename(f)[:-4], []).append(ET.parse(f).getroot())
for name, roots in layouts.items():
    if any(r.get(NS_T + 'viewBindingIgnore') == 'true' for r in roots):
        continue
    cls = camel(name, True) + 'Binding'
    merge = roots[0].tag == 'merge'
    root_types = {view_type(r) for r in roots}
    root_type = 'android.view.View' if merge or len(root_types) > 1 else root_types.pop()
    fields = {}  # id -> [(type, is root, is include)] per layout variant that has it
    for r in roots:
        ids = {}
        for e in r.iter():
            i = e.get(NS_A + 'id', '')
            if i.startswith(('@+id/', '@id/')):
                ids.setdefault(i.split('/')[1], (view_type(e), e is r, e.tag == 'include'))
        for i, use in ids.items():
            fields.setdefault(i, []).append(use)
    decl, params, args, assigns = [], [], [], []
    for i, uses in fields.items():
        f = camel(i, False)
        types = {u[0] for u in uses}
        t = types.pop() if len(types) == 1 else 'android.view.View'
        required = len(uses) == len(roots)
        ann = '@NonNull' if required else '@Nullable'
        decl.append(f'  {ann}\n  public final {t} {f};\n')
        params.append(f'{ann} {t} {f}')
        assigns.append(f'    this.{f} = {f};\n')
        if required and all(u[1] for u in uses):
            args.append(f'({t}) rootView')
        elif uses[0][2]:
            args.append(f'{t}.bind(find(rootView, R.id.{i}, true))' if required else
                        f'ViewBindings.findChildViewById(rootView, R.id.{i}) == null ? null : '
                        f'{t}.bind(ViewBindings.findChildViewById(rootView, R.id.{i}))')
        else:
            args.append(f'find(rootView, R.id.{i}, {str(required).lower()})')
    inflate = (f'''  @NonNull
  public static {cls} inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {{
    if (parent == null) throw new NullPointerException("parent");
    inflater.inflate(R.layout.{name}, parent);
    return bind(parent);
  }}
''' if merge else f'''  @NonNull
  public static {cls} inflate(@NonNull LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  @NonNull
  public static {cls} inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{name}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}
''')
    write(f'{GEN}/{PKG.replace(".", "/")}/databinding/{cls}.java', f'''// Generated from res/layout/{name}.xml by tools/android_build.py. Do not edit.
package {PKG}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import {PKG}.R;

public final class {cls} implements ViewBinding {{
  @NonNull
  private final {root_type} rootView;

{"".join(decl)}
  private {cls}({", ".join([f"@NonNull {root_type} rootView"] + params)}) {{
    this.rootView = rootView;
{"".join(assigns)}  }}

  @Override
  @NonNull
  public {root_type} getRoot() {{
    return rootView;
  }}

{inflate}
  @NonNull
  public static {cls} bind(@NonNull View rootView) {{
    return new {cls}({", ".join([f"({root_type}) rootView"] + args)});
  }}

  private static <V extends View> V find(View rootView, int id, boolean required) {{
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null && required) {{
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }}
    return view;
  }}
}}
''')

# 9. Where Robolectric finds the resources (keys read by Robolectric 4.18.1's DefaultManifestFactory)
write(T + '/test-classes/com/android/tools/test_config.properties',
      f'android_merged_manifest={W}/AndroidManifest.xml\nandroid_resource_apk={W}/resources.ap_\n'
      f'android_custom_package={PKG}\n')
