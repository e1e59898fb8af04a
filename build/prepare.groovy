// Runs in the initialize phase (gmavenplus): puts each AAR's classes on the class path,
// and makes R.java for the app and every library, with the resource table Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def classesDir = new File(target, 'aar-classes')
def resRoot = new File(target, 'aar-res')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def name = "${a.groupId}-${a.artifactId}-${a.version}"
    def jar = new File(classesDir, name + '.jar')
    def res = new File(resRoot, name)
    def zip = new java.util.zip.ZipFile(a.file)
    try {
        if (!jar.exists()) {
            jar.parentFile.mkdirs()
            def libs = zip.entries().findAll { !it.directory && it.name ==~ /libs\/.*\.jar/ }
            def seen = [] as Set
            def out = new java.util.zip.ZipOutputStream(new FileOutputStream(jar))
            def copyJar = { InputStream input ->
                def zin = new java.util.zip.ZipInputStream(input)
                def e
                while ((e = zin.nextEntry) != null) {
                    if (e.directory || !seen.add(e.name)) continue
                    out.putNextEntry(new java.util.zip.ZipEntry(e.name))
                    out << zin
                    out.closeEntry()
                }
            }
            def classes = zip.getEntry('classes.jar')
            if (classes != null) copyJar(zip.getInputStream(classes))
            libs.each { copyJar(zip.getInputStream(it)) }
            out.close()
        }
        if (a.scope != 'test' && zip.entries().any { it.name.startsWith('res/') && !it.directory }) {
            if (!res.exists()) {
                zip.entries().findAll { it.name.startsWith('res/') && !it.directory }.each { e ->
                    def f = new File(res, e.name.substring(4))
                    f.parentFile.mkdirs()
                    f.bytes = zip.getInputStream(e).bytes
                }
                // aapt v1 rejects these two forms in the libraries' values.
                res.eachFileRecurse { f ->
                    if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                        def text = f.getText('UTF-8')
                        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        if (fixed != text) f.setText(fixed, 'UTF-8')
                    }
                }
            }
            resDirs << res
            def manifest = zip.getEntry('AndroidManifest.xml')
            def pkg = (zip.getInputStream(manifest).getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
            packages << pkg
        }
    } finally {
        zip.close()
    }
    a.file = jar
    a.artifactHandler = handler
}

def base = project.basedir
def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed: ' + err)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.absolutePath}\n" +
        "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}\n" +
        "android_custom_package=com.cydario.music\n"
