#!/usr/bin/env python3
"""Run by Maven before Kotlin compiles, in place of the Android Gradle plugin.

Fetches the libraries that build/deps.txt lists (group:artifact:version:type[:test], one version
each, nothing transitive), unpacks their classes into target/classes or target/test-classes,
packages the app's resources with the libraries' through Debian's aapt into target/app.apk, and
tells Robolectric where that apk is. Every resource keeps the id that R.java gives it.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R = 'src/main/java/com/fenvalix/doomtroller/R.java'
os.chdir(ROOT)


def unpack_classes(jar, out):
    with zipfile.ZipFile(jar) as z:
        z.extractall(out, [n for n in z.namelist()
                           if n != 'module-info.class' and not n.startswith('META-INF/versions/')])


def fetch_libraries():
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{t}</type><scope>{s[0] if s else "compile"}</scope><exclusions><exclusion>'
        f'<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        for g, a, v, t, *s in (line.split(':') for line in open('build/deps.txt').read().split()))
    os.makedirs(f'{T}/libs', exist_ok=True)
    with open(f'{T}/libs/pom.xml', 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs'
                f'</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', f'{T}/libs/pom.xml', f'-Dmaven.repo.local={sys.argv[1]}',
                    'dependency:copy-dependencies', '-Dmdep.useSubDirectoryPerScope=true',
                    f'-DoutputDirectory={T}/libs'], check=True)
    for scope, out in (('compile', 'classes'), ('test', 'test-classes')):
        for lib in sorted(glob.glob(f'{T}/libs/{scope}/*')):
            if lib.endswith('.aar'):
                aar = f'{T}/aar/{scope}/{os.path.basename(lib)[:-4]}'
                with zipfile.ZipFile(lib) as z:
                    z.extractall(aar)
                lib = f'{aar}/classes.jar'
            unpack_classes(lib, f'{T}/{out}')


def public_ids(res):
    """<public> entries for each resource of R.java that res holds, so that aapt keeps its id."""
    values = ''.join(open(f).read() for f in glob.glob(f'{res}/values*/*.xml'))
    layouts = ''.join(open(f).read() for f in glob.glob(f'{res}/layout*/*.xml'))
    out = []
    kind = None
    for line in open(APP_R):
        m = re.search(r'class (\w+) \{', line)
        kind = m.group(1) if m else kind
        m = re.search(r'int (\w+) = (0x\w+);', line)
        if not m:
            continue
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        if kind == 'id' and f'@+id/{name}"' in layouts:
            out.append(f'<item type="id" name="{name}"/>')
        elif not (f'name="{name}"' in values or glob.glob(f'{res}/{kind}*/{name}.*')):
            continue
        out.append(f'<public type="{kind}" name="{name}" id="{m.group(2)}"/>')
    return '<resources>\n' + '\n'.join(out) + '\n</resources>\n'


def package_resources():
    shutil.rmtree(f'{T}/res', ignore_errors=True)
    shutil.copytree('src/main/res', f'{T}/res/app')
    with open(f'{T}/res/app/values/public.xml', 'w') as f:
        f.write(public_ids(f'{T}/res/app'))
    res_dirs, packages = [f'{T}/res/app'], []
    for aar in sorted(glob.glob(f'{T}/aar/compile/*')):
        if os.path.exists(f'{aar}/R.txt') and os.path.getsize(f'{aar}/R.txt'):
            packages.append(re.search(r'package="([^"]+)"', open(f'{aar}/AndroidManifest.xml').read())[1])
        if glob.glob(f'{aar}/res/*'):
            copy = f'{T}/res/{os.path.basename(aar)}'
            shutil.copytree(f'{aar}/res', copy)
            # Debian's aapt links against the API 29 framework: it takes no <id> tag and no android:lStar.
            for xml in glob.glob(f'{copy}/values*/*.xml'):
                text = open(xml).read()
                text = text.replace('<id name=', '<item type="id" name=').replace('<attr name="android:lStar"/>', '')
                open(xml, 'w').write(text)
            res_dirs.append(copy)
    shutil.rmtree(f'{T}/r', ignore_errors=True)
    os.makedirs(f'{T}/r')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                    '-A', 'src/main/assets', '-I', FRAMEWORK, '-F', f'{T}/app.apk', '-J', f'{T}/r',
                    '--extra-packages', ':'.join(packages)] + [a for d in res_dirs for a in ('-S', d)],
                   check=True)
    # The app's R class is the committed R.java; the libraries get the generated ones.
    os.remove(f'{T}/r/{APP_R[len("src/main/java/"):]}')
    sources = glob.glob(f'{T}/r/**/R.java', recursive=True)
    for src in sources:
        text = open(src).read()
        # The android:lStar index that core's code reads stands where the local lStar one does.
        text = re.sub(r'(public static final int ColorStateListItem)_lStar=(\d+);',
                      r'\g<0>\n\1_android_lStar=\2;', text)
        open(src, 'w').write(text)
    subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes'] + sources, check=True)
    config = f'{T}/test-classes/com/android/tools'
    os.makedirs(config, exist_ok=True)
    with open(f'{config}/test_config.properties', 'w') as f:
        f.write(f'android_resource_apk={T}/app.apk\nandroid_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
                f'android_merged_assets={ROOT}/src/main/assets\nandroid_custom_package=com.fenvalix.doomtroller\n')


if not os.path.exists(f'{T}/test-classes/androidx'):  # unpacked last
    fetch_libraries()
package_resources()
