// Android build steps that Maven lacks, run by gmavenplus in the initialize phase:
// unpacks each resolved AAR and puts its classes.jar on the class paths, then runs aapt once to
// make R for the app and its libraries and the resource APK that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'
handler.extension = 'aar'

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(artifact.file, dir)
        fixResources(dir)
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    artifact.file = classes
    artifact.artifactHandler = handler
    libraries << dir
}

def unzip(File file, File dir) {
    def zip = new java.util.zip.ZipFile(file)
    zip.entries().findAll { !it.directory }.each { entry ->
        def out = new File(dir, entry.name)
        out.parentFile.mkdirs()
        out.bytes = zip.getInputStream(entry).bytes
    }
    zip.close()
}

// This aapt refuses some forms newer AARs use; each is rewritten in the unpacked copy.
def fixResources(File dir) {
    def values = new File(dir, 'res/values/values.xml')
    if (!values.exists()) return
    def text = values.getText('UTF-8')
    def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    if (dir.name.startsWith('androidx.core-core-')) {
        // Attributes support-compat defines too: keep its definitions, refer to them here.
        fixed = fixed.replaceAll(/(?s)<attr [^>\/]*?(name="(?:fontProviderFetchStrategy|fontStyle|fontProviderFetchTimeout)")[^>\/]*>.*?<\/attr>/, '<attr $1/>')
        // android:lStar (API 31) is unknown to Debian's framework-res; put back into R below.
        fixed = fixed.replace('<attr name="android:lStar"/>', '')
    }
    if (fixed != text) values.write(fixed, 'UTF-8')
}

def packageOf = { File manifest -> (manifest.text =~ /package="([^"]+)"/)[0][1] }
def extraPackages = libraries.findAll { new File(it, 'R.txt').length() > 0 }
        .collect { packageOf(new File(it, 'AndroidManifest.xml')) }.unique()

def generated = new File(target, 'generated-sources/r')
def resourceApk = new File(target, 'resources.ap_')
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(base, 'src/main/AndroidManifest.xml').path,
               '-S', new File(base, 'src/main/res').path]
libraries.findAll { new File(it, 'res').isDirectory() }.each { command += ['-S', new File(it, 'res').path] }
command += ['-A', new File(base, 'src/main/assets').path,
            '-I', '/usr/share/android-framework-res/framework-res.apk',
            '-J', generated.path, '--extra-packages', extraPackages.join(':'),
            '-F', resourceApk.path]
def process = command.execute()
def errors = new StringBuilder()
process.consumeProcessErrorStream(errors)
process.inputStream.text
if (process.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n" + errors)
}

// androidx.core reads ColorStateListItem_android_lStar: android.R.attr.lStar sorts after
// android:alpha, before the app's own attributes.
def coreR = new File(generated, 'androidx/core/R.java')
if (coreR.exists()) {
    def text = coreR.text
    def matcher = text =~ /ColorStateListItem = \{\s*0x010101a5, 0x0101031f, (0x7f[0-9a-f]+), (0x7f[0-9a-f]+)\s*\}/
    if (matcher.find()) {
        text = text.replace(matcher.group(0), "ColorStateListItem = { 0x010101a5, 0x0101031f, 0x01010647, ${matcher.group(1)}, ${matcher.group(2)} }")
                .replace('ColorStateListItem_alpha = 2;', 'ColorStateListItem_alpha = 3;')
                .replace('ColorStateListItem_lStar = 3;', 'ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;')
        coreR.text = text
    }
}
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${resourceApk.path}\n" +
        "android_custom_package=com.welmenex.irib\n"
