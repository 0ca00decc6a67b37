// Runs in generate-sources (gmavenplus). Maven can't put an AAR on a class path, so each resolved
// AAR is unpacked and its artifact pointed at the classes (with any libs/*.jar merged in). Then
// Debian's aapt compiles src/main/res with the libraries' resources: the library R classes go to
// target/generated-sources/r and the resource package to target/resources.ap_, which Robolectric
// loads through com/android/tools/test_config.properties.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def genDir = new File(target, 'generated-sources/r')
def frameworkRes = project.properties['framework.res']

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'aar'
handler.language = 'java'

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// classes.jar plus the AAR's nested jars (emoji2 has libs/repackaged.jar) in one jar.
def mergeJars = { List<File> jars, File out ->
    def seen = [] as Set
    new ZipOutputStream(out.newOutputStream()).withCloseable { zos ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { z ->
                z.entries().each { ZipEntry e ->
                    if (e.directory || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    zos << z.getInputStream(e)
                    zos.closeEntry()
                }
            }
        }
    }
}

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'all-classes.jar')
    if (!jar.exists()) {
        unzip(a.file, dir)
        def jars = [new File(dir, 'classes.jar')]
        def libs = new File(dir, 'libs')
        if (libs.isDirectory()) jars.addAll(libs.listFiles().findAll { it.name.endsWith('.jar') })
        mergeJars(jars.findAll { it.exists() }, jar)
        // aapt v1 can't read two things in these resources: the API 31 attribute android:lStar
        // and aapt2's <id name="x"/> shorthand.
        def res = new File(dir, 'res')
        if (res.isDirectory()) {
            res.eachDirMatch(~/values.*/) { values ->
                values.eachFileMatch(~/.*\.xml/) { f ->
                    f.text = f.text
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                }
            }
        }
    }
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = manifest.text =~ /package="([^"]+)"/
        if (pkg.find()) packages << pkg.group(1)
    }
}

genDir.deleteDir()
genDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', genDir.path, '--extra-packages', packages.join(':'), '-F', apk.path]
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")
// The app's own R stays src/main/java/pl/ralvilix/mors/R.java, whose ids public.xml pins.
new File(genDir, 'pl/ralvilix/mors').deleteDir()
project.addCompileSourceRoot(genDir.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=pl.ralvilix.mors
"""
log.info("aapt: ${resDirs.size()} library resource folders, ${packages.size()} packages")
