#!/usr/bin/env bash
# Starts every stand-in of stubs/ and prints the JVM flags that point the programs at them; Ctrl-C stops them.
#  - SiteServer.java: the project's server (login, gate, release files) on http://127.0.0.1:<site port>,
#    account player / secret, serving the release folder target/stubs/release.
#  - OutsideHosts.java: the fixed https hosts, behind a CONNECT relay on 127.0.0.1:<relay port>.
#  - loader/: the game and its protection loader, built into target/stubs/loader.jar, with a payload file
#    target/stubs/payload.vpack: the --bootstrap and --payload of ReleaseTool build.
# The flags are also written to target/stubs/flags.sh as OUTSIDE (proxy and trust store) and LAUNCHER.
# Usage: bash stubs/start.sh [site port] [relay port] [game version...]
set -euo pipefail
cd "$(dirname "$0")/.."
site_port=${1:-8780}
relay_port=${2:-8781}
versions=("${@:3}")
[ ${#versions[@]} -gt 0 ] || versions=(1.21.4)
work=$PWD/target/stubs
mkdir -p "$work/release" "$work/loader/META-INF/visual-protection"
rm -f "$work/trust.p12" "$work/gate-key.pub"

javac -d "$work/loader" stubs/loader/dev/visual/protection/loader/FabricPayloadLauncher.java
echo "count=0" > "$work/loader/META-INF/visual-protection/dependencies.properties"
jar --create --file "$work/loader.jar" -C "$work/loader" .
printf 'stand-in client build: no game inside\n' > "$work/payload.vpack"

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java stubs/SiteServer.java "$site_port" player secret "$work/release" "$work/gate-key.pub" &
java stubs/OutsideHosts.java "$relay_port" "$work" "${versions[@]}" &
for _ in $(seq 120); do
  [ -f "$work/trust.p12" ] && [ -f "$work/gate-key.pub" ] && break
  sleep 0.5
done

cat > "$work/flags.sh" <<FLAGS
OUTSIDE="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$relay_port -Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
LAUNCHER="-Delais.dev=true -Delais.url=http://127.0.0.1:$site_port -Delais.gateKey=$(cat "$work/gate-key.pub") -Delais.home=$work/home"
FLAGS
echo
echo "Flags (also in target/stubs/flags.sh):"
cat "$work/flags.sh"
wait
