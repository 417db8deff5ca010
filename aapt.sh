# Vom Build aufgerufen (generate-sources): entpackt die AARs, erzeugt R mit aapt und das
# Ressourcen-APK, das Robolectric über test_config.properties liest.
set -e
cd target
mkdir -p aar-x classes test-classes/com/android/tools gen-r
res="" pkgs=""
for aar in aar/*/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in
    aar/test/*) out=test-classes ;;
    *) out=classes
       [ -d "$d/res" ] && res="$res -S $d/res"
       pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")" ;;
  esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J gen-r \
  --extra-packages "${pkgs#:}" -F app.ap_
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
