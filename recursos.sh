#!/usr/bin/env bash
# Paso de recursos del build (Maven lo llama en generate-sources):
# desempaca los AAR (clases a target/classes o target/test-classes), genera las clases R
# con aapt para la app, los AAR y los reemplazos de stubs/, arma target/resources.apk y
# escribe la configuración que Robolectric lee.
set -e
cd "$(dirname "$0")"
T=${1:-target}
APP=com.dev.marciomartinez.inspecciones
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar $T/generated-sources/r

desempacar() { # $1: carpeta de AARs, $2: carpeta de clases
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" && rm -rf "$2/META-INF"
    done
  done
  return 0
}
desempacar $T/aars/main $T/classes
desempacar $T/aars/test $T/test-classes

RES=(-S src/main/res -S stubs/res)
PAQUETES=com.dev.marciomartinez.libdesignmarciomartinez
for d in $T/aar/*/; do
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res")
  PAQUETES=$PAQUETES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done

APK=$T/resources.apk
if [ ! -f $APK ] || [ -n "$(find src/main/res stubs/res src/main/AndroidManifest.xml recursos.sh $T/aar -newer $APK | head -1)" ]; then
  rm -rf $T/generated-sources/r/*
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PAQUETES" \
    -J $T/generated-sources/r -F $APK
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.apk
android_custom_package=$APP
EOF
