#!/usr/bin/env bash
#
# Lays out, starts and stops an agent home for com.torrotix.air.agent.CompactAgentLauncher, using
# the project's built jar and its Maven dependencies.
#
#   agent.sh install <agent-home> --server-uri wss://127.0.0.1:<port> [--name <name>]
#                    [--id <agent-id>] [--java-home <dir>] [--jar <agent-jar>] [--java-opt <opt>]...
#   agent.sh update <agent-home> [--jar <agent-jar>]   refresh lib/ and classpath.conf after a rebuild
#   agent.sh start  <agent-home>      start in the background (pid in var/agent.pid, output in var/log/stdout)
#   agent.sh run    <agent-home>      run in the foreground
#   agent.sh stop   <agent-home> [--timeout <seconds>]
#   agent.sh status <agent-home>
#
# The agent home (AGENT_HOME; the agent runs with AGENT_HOME/bin as its working directory):
#   bin/agent                        the agent's own executable: start|run|stop|status|env and the
#                                    callbacks the agent makes itself (_restart, _upgrade, _testjvm)
#   lib/<agent jar>                  copy of the project jar; its manifest must carry Implementation-Vendor
#   conf/installed.version           installed.version=<version>, read from the class path
#   conf/agent/installed.properties  locked/agent.home, locked/agent.keystore, locked/agent.keystore.pwd,
#                                    agentcomm.server.uri, locked/agent.name [, locked/agent.id]
#   conf/agent/classpath.conf        class path of the launcher class loader (com.torrotix.launcher.ClassPathConfig)
#   conf/agent/javahome.conf         Java home (first line)
#   conf/agent/javaopts.conf         JVM options, one a line
#   conf/agent/log4j2.xml            logging configuration (-Dlogging.config.file)
#   conf/agent/pinned-server-public-keys/   server certificates pinned by the agent (first contact pins)
#   var/{plugins,work,log,temp}
# The agent creates on first start: locked/agent.id (if not given) and the keystore conf/agent.keystore
# with its self-signed certificate CN=ucd-agent-<agent id>; it scrambles the keystore password in place.
#
# Environment: PROJECT_DIR (default: the project holding this script), AGENT_JAR (default:
# $PROJECT_DIR/target/<artifactId>-<version>.jar), MVN (default: mvn).

set -euo pipefail

SCRIPT_PATH="$(readlink -f "${BASH_SOURCE[0]}")"
SCRIPT_DIR="$(dirname "$SCRIPT_PATH")"
PROJECT_DIR="${PROJECT_DIR:-$(cd "$SCRIPT_DIR/../../.." && pwd)}"
LAUNCHER_CLASS=com.torrotix.air.agent.CompactAgentLauncher

die() { echo "agent.sh: $*" >&2; exit 1; }

usage() {
    sed -n '3,13p' "$SCRIPT_PATH" | sed 's/^# \{0,1\}//' >&2
    exit 2
}

# ---------------------------------------------------------------------------------------------
# helpers

abs_home() {
    [ -n "${1:-}" ] || usage
    local d="$1"
    mkdir -p "$d" 2>/dev/null || true
    [ -d "$d" ] || die "not a directory: $d"
    (cd "$d" && pwd -P)
}

pom_value() {  # pom_value <tag>: first project-level <tag> of the pom (artifactId, version)
    sed -n '/<parent>/,/<\/parent>/d; s:.*<'"$1"'>\([^<]*\)</'"$1"'>.*:\1:p' "$PROJECT_DIR/pom.xml" | head -n 1
}

default_jar() {
    local a v
    a="$(pom_value artifactId)"; v="$(pom_value version)"
    echo "$PROJECT_DIR/target/$a-$v.jar"
}

manifest_vendor() {  # the Implementation-Vendor main attribute of a jar, empty if none
    unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' \
        | sed -n 's/^Implementation-Vendor: *//p' | head -n 1 || true
}

dependency_classpath() {
    local f="$PROJECT_DIR/target/classpath.txt"
    if [ ! -s "$f" ]; then
        echo "agent.sh: writing $f" >&2
        (cd "$PROJECT_DIR" && "${MVN:-mvn}" -q -B dependency:build-classpath \
            -Dmdep.outputFile=target/classpath.txt) >&2 || die "mvn dependency:build-classpath failed"
    fi
    tr ':' '\n' < "$f" | sed '/^[[:space:]]*$/d'
}

find_java_home() {
    if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then
        echo "$JAVA_HOME"; return
    fi
    local j
    j="$(command -v java)" || die "no java on PATH; give --java-home"
    dirname "$(dirname "$(readlink -f "$j")")"
}

java_exe() {  # java of the home: conf/agent/javahome.conf, else JAVA_HOME, else PATH
    local home="$1" jh=""
    if [ -n "${TESTJVM_JAVA_HOME:-}" ]; then
        jh="$TESTJVM_JAVA_HOME"
    elif [ -s "$home/conf/agent/javahome.conf" ]; then
        jh="$(head -n 1 "$home/conf/agent/javahome.conf" | tr -d '\r')"
        jh="${jh#"${jh%%[![:space:]]*}"}"; jh="${jh%"${jh##*[![:space:]]}"}"
    fi
    [ -n "$jh" ] || jh="$(find_java_home)"
    [ -x "$jh/bin/java" ] || die "no java at $jh/bin/java"
    echo "$jh/bin/java"
}

java_opts() {  # JVM options from conf/agent/javaopts.conf, one per line, '#' comments
    local f="$1/conf/agent/javaopts.conf" line
    [ -f "$f" ] || return 0
    while IFS= read -r line || [ -n "$line" ]; do
        line="${line%$'\r'}"
        line="${line#"${line%%[![:space:]]*}"}"; line="${line%"${line##*[![:space:]]}"}"
        case "$line" in ''|'#'*) continue ;; esac
        printf '%s\n' "$line"
    done < "$f"
}

agent_jar_of() {  # the agent jar installed under lib/
    local j
    j="$(ls "$1"/lib/*.jar 2>/dev/null | head -n 1 || true)"
    [ -n "$j" ] || die "no agent jar in $1/lib (run install)"
    echo "$j"
}

read_pid() { [ -s "$1/var/agent.pid" ] && tr -dc '0-9' < "$1/var/agent.pid" || true; }

alive() { [ -n "${1:-}" ] && kill -0 "$1" 2>/dev/null; }

# agent_pid <home>: the pid in var/agent.pid if that process is this home's agent JVM
agent_pid() {
    local pid; pid="$(read_pid "$1")"
    alive "$pid" || return 1
    if [ -r "/proc/$pid/cmdline" ]; then
        tr '\0' '\n' < "/proc/$pid/cmdline" | grep -qxF -- "-Dagent.pidfile=$1/var/agent.pid" || return 1
    fi
    echo "$pid"
}

is_running() { agent_pid "$1" >/dev/null; }

# install_binaries <home> <jar>: lib/<jar>, conf/agent/classpath.conf, conf/installed.version
install_binaries() {
    local home="$1" jar="$2"
    [ -n "$jar" ] || jar="$(default_jar)"
    [ -f "$jar" ] || die "agent jar not found: $jar (build it with mvn package, or give --jar / AGENT_JAR)"
    local vendor
    vendor="$(manifest_vendor "$jar")"
    # CompactAgentWorker.getVendor() reads Package.getImplementationVendor() of its own package,
    # which the launcher class loader takes from the manifest of the jar the class is loaded from.
    [ -n "$vendor" ] || die "$jar has no Implementation-Vendor in META-INF/MANIFEST.MF; the agent stops with 'BUG: vendor undefined' without it"
    local version
    version="$(unzip -p "$jar" installed.version 2>/dev/null | tr -d '\r' | sed -n 's/^installed\.version *[=:] *//p' | head -n 1 || true)"
    [ -n "$version" ] || version="$(pom_value version)"

    mkdir -p "$home/lib" "$home/conf/agent"
    rm -f "$home"/lib/*.jar
    cp "$jar" "$home/lib/"
    {
        echo "# class path of the agent's launcher class loader (com.torrotix.launcher.ClassPathConfig)"
        echo "# conf first: installed.version is looked up as a class path resource"
        echo '${AGENT_HOME}/conf'
        echo '${AGENT_HOME}/lib/*'
        dependency_classpath
    } > "$home/conf/agent/classpath.conf"
    printf 'installed.version=%s\n' "$version" > "$home/conf/installed.version"
    echo "agent binaries: $home/lib/$(basename "$jar") (Implementation-Vendor=$vendor, installed.version=$version)"
}

cmd_update() {  # update <home> [--jar <jar>]: refresh lib/ and classpath.conf from the build
    local home jar="${AGENT_JAR:-}"
    home="$(abs_home "${1:-}")"; shift || true
    while [ $# -gt 0 ]; do
        case "$1" in --jar) jar="$2"; shift 2 ;; *) die "unknown option: $1" ;; esac
    done
    [ -f "$home/conf/agent/installed.properties" ] || die "$home is not installed"
    is_running "$home" && die "stop the agent first"
    install_binaries "$home" "$jar"
}

# ---------------------------------------------------------------------------------------------
# install

cmd_install() {
    local home uri="" name="" id="" jh="" jar="${AGENT_JAR:-}" extra_opts=()
    home="$(abs_home "${1:-}")"; shift
    while [ $# -gt 0 ]; do
        case "$1" in
            --server-uri) uri="$2"; shift 2 ;;
            --name) name="$2"; shift 2 ;;
            --id) id="$2"; shift 2 ;;
            --java-home) jh="$2"; shift 2 ;;
            --jar) jar="$2"; shift 2 ;;
            --java-opt) extra_opts+=("$2"); shift 2 ;;
            *) die "unknown option: $1" ;;
        esac
    done
    [ -n "$uri" ] || die "--server-uri wss://<host>:<port> is required"
    # AgentId/Naming.isAgentId: at most 64 characters, without "server-" or "agentRelay-"
    case "$id" in *server-*|*agentRelay-*) die "invalid agent id: $id" ;; esac
    [ ${#id} -le 64 ] || die "agent id longer than 64 characters: $id"
    case "$uri" in wss://*:[0-9]*) ;; *) die "server uri must be wss://<host>:<port>: $uri" ;; esac
    [ ! -e "$home/conf/agent/installed.properties" ] \
        || die "$home is already installed (conf/agent/installed.properties exists)"

    [ -n "$jh" ] || jh="$(find_java_home)"
    [ -x "$jh/bin/java" ] || die "no java at $jh/bin/java"
    mkdir -p "$home"/{bin,lib,conf/agent/pinned-server-public-keys,var/plugins,var/work,var/log,var/temp}
    install_binaries "$home" "$jar"

    printf '%s\n' "$jh" > "$home/conf/agent/javahome.conf"

    {
        echo "-Xmx512m"
        echo "-Dfile.encoding=UTF-8"
        echo "-Djava.io.tmpdir=../var/temp"
        echo "-Dlogging.config.file=../conf/agent/log4j2.xml"
        echo "-Dlog4j2.configurationFile=../conf/agent/log4j2.xml"
        for o in ${extra_opts[@]+"${extra_opts[@]}"}; do echo "$o"; done
    } > "$home/conf/agent/javaopts.conf"

    cat > "$home/conf/agent/log4j2.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<Configuration status="WARN">
  <Appenders>
    <RollingFile name="agent" fileName="../var/log/agent.out" filePattern="../var/log/agent.out.%i">
      <PatternLayout pattern="%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n"/>
      <SizeBasedTriggeringPolicy size="10 MB"/>
      <DefaultRolloverStrategy max="5"/>
    </RollingFile>
  </Appenders>
  <Loggers>
    <Logger name="io.netty" level="warn"/>
    <Logger name="org.apache.http" level="warn"/>
    <Root level="info">
      <AppenderRef ref="agent"/>
    </Root>
  </Loggers>
</Configuration>
EOF

    local pwd_plain
    pwd_plain="$(head -c 24 /dev/urandom | od -An -tx1 | tr -d ' \n')"
    {
        echo "locked/agent.home=$home"
        echo "locked/agent.keystore=$home/conf/agent.keystore"
        echo "locked/agent.keystore.pwd=$pwd_plain"
        echo "agentcomm.server.uri=$uri"
        echo "system.default.encoding=UTF-8"
        [ -z "$name" ] || echo "locked/agent.name=$name"
        [ -z "$id" ] || echo "locked/agent.id=$id"
    } > "$home/conf/agent/installed.properties"
    chmod 600 "$home/conf/agent/installed.properties"

    # bin/agent: the agent runs "./agent env", "agent _restart <mode> [pidfile]",
    # "agent _upgrade <mode> [pidfile]" and "agent _testjvm <secret> <verifyId>" itself.
    cat > "$home/bin/agent" <<EOF
#!/usr/bin/env bash
# Agent executable of this agent home; see $SCRIPT_PATH
AGENT_SH='$SCRIPT_PATH'
AGENT_HOME_DIR="\$(cd "\$(dirname "\$(readlink -f "\${BASH_SOURCE[0]}")")/.." && pwd -P)"
export PROJECT_DIR='$PROJECT_DIR'
cmd="\${1:-}"; [ \$# -gt 0 ] && shift
exec "\$AGENT_SH" "\$cmd" "\$AGENT_HOME_DIR" "\$@"
EOF
    chmod 755 "$home/bin/agent"

    echo "installed agent home $home (server=$uri)"
}

# ---------------------------------------------------------------------------------------------
# start / run / stop

launch_cmd() {  # prints nothing; fills the array LAUNCH with the JVM command line
    local home="$1" mode="$2"; shift 2
    local java jar
    java="$(java_exe "$home")"
    jar="$(agent_jar_of "$home")"
    [ -f "$home/conf/agent/classpath.conf" ] || die "missing $home/conf/agent/classpath.conf (run install)"
    LAUNCH=("$java")
    local o
    while IFS= read -r o; do LAUNCH+=("$o"); done < <(java_opts "$home")
    LAUNCH+=("-Dagent.mode=$mode" "-Dagent.pidfile=$home/var/agent.pid" "$@"
             -cp "$jar" "$LAUNCHER_CLASS")
}

cmd_run() {  # foreground; exec so that the pid stays the JVM's
    local home; home="$(abs_home "${1:-}")"
    local mode="${2:-run}"
    local pid; pid="$(agent_pid "$home" || true)"
    if [ -n "$pid" ] && [ "$pid" != "$$" ]; then die "agent already running: pid $pid"; fi
    launch_cmd "$home" "$mode"
    cd "$home/bin"
    export AGENT_HOME="$home"
    unset AGENT_BIN_HOME
    echo "$$" > "$home/var/agent.pid"
    exec "${LAUNCH[@]}"
}

cmd_start() {
    local home; home="$(abs_home "${1:-}")"
    local pid; pid="$(agent_pid "$home" || true)"
    [ -z "$pid" ] || die "agent already running: pid $pid"
    launch_cmd "$home" start
    mkdir -p "$home/var/log"
    (
        cd "$home/bin"
        export AGENT_HOME="$home"
        unset AGENT_BIN_HOME
        echo "=== $(date -u '+%Y-%m-%dT%H:%M:%SZ') starting: ${LAUNCH[*]}" >> "$home/var/log/stdout"
        exec nohup "${LAUNCH[@]}" >> "$home/var/log/stdout" 2>&1 < /dev/null
    ) &
    pid=$!
    echo "$pid" > "$home/var/agent.pid"
    sleep 2
    if ! alive "$pid"; then
        echo "agent.sh: agent exited at once; last lines of $home/var/log/stdout:" >&2
        tail -n 30 "$home/var/log/stdout" >&2
        rm -f "$home/var/agent.pid"
        exit 1
    fi
    echo "agent started: pid $pid (logs: $home/var/log/agent.out, $home/var/log/stdout)"
}

wait_exit() {  # wait_exit <pid> <seconds>
    local pid="$1" n=$(( $2 * 10 ))
    while alive "$pid" && [ $n -gt 0 ]; do sleep 0.1; n=$((n - 1)); done
    ! alive "$pid"
}

cmd_stop() {
    local home timeout=30
    home="$(abs_home "${1:-}")"; shift || true
    while [ $# -gt 0 ]; do
        case "$1" in --timeout) timeout="$2"; shift 2 ;; *) die "unknown option: $1" ;; esac
    done
    local pid; pid="$(agent_pid "$home" || true)"
    if [ -z "$pid" ]; then echo "agent not running"; rm -f "$home/var/agent.pid"; return 0; fi
    # CompactAgentLifecycleController polls var/shutdown every 500 ms and shuts down on it
    touch "$home/var/shutdown"
    if ! wait_exit "$pid" "$timeout"; then
        echo "agent.sh: no exit after the shutdown file; sending TERM to $pid" >&2
        rm -f "$home/var/shutdown"
        kill -TERM "$pid" 2>/dev/null || true
        if ! wait_exit "$pid" 10; then
            echo "agent.sh: no exit after TERM; sending KILL to $pid" >&2
            kill -KILL "$pid" 2>/dev/null || true
            wait_exit "$pid" 5 || die "could not stop pid $pid"
        fi
    fi
    rm -f "$home/var/agent.pid"
    echo "agent stopped"
}

cmd_status() {
    local home; home="$(abs_home "${1:-}")"
    local pid; pid="$(agent_pid "$home" || true)"
    if [ -n "$pid" ]; then echo "running: pid $pid"; else echo "not running"; return 3; fi
}

# ---------------------------------------------------------------------------------------------
# commands the agent runs itself through bin/agent

cmd_env() {  # NUL-separated NAME=value, read by EnvironmentVariableUpdater
    env -0
}

cmd_restart_internal() {  # _restart <home> <mode> [pidfile]: the old JVM exits right after starting us
    local home; home="$(abs_home "${1:-}")"
    local mode="${2:-start}"
    local old; old="$(read_pid "$home")"
    [ "$old" = "$$" ] && old=""
    [ -n "$old" ] || old="$PPID"
    wait_exit "$old" 60 || die "previous agent (pid $old) did not exit"
    rm -f "$home/var/agent.pid"
    [ -z "${upgrade_jar:-}" ] || install_binaries "$home" "$upgrade_jar"
    case "$mode" in
        run) cmd_run "$home" run ;;
        *) cmd_start "$home" ;;
    esac
}

cmd_upgrade_internal() {  # _upgrade <home> <mode> [pidfile]: _restart with the downloaded bundle as lib/ jar
    local upgrade_jar; upgrade_jar="$(abs_home "${1:-}")/var/upgrade/air-agentupgrade.jar"
    cmd_restart_internal "$@"
}

cmd_testjvm() {  # _testjvm <home> <secret> <verifyId>, Java home in TESTJVM_JAVA_HOME
    local home; home="$(abs_home "${1:-}")"
    local secret="${2:-}" verify="${3:-}"
    launch_cmd "$home" _testjvm "-Dtestjvm.secret=$secret" "-Dtestjvm.verifyId=$verify"
    cd "$home/bin"
    export AGENT_HOME="$home"
    unset AGENT_BIN_HOME
    exec "${LAUNCH[@]}"
}

# ---------------------------------------------------------------------------------------------

cmd="${1:-}"; [ $# -gt 0 ] && shift
case "$cmd" in
    install) cmd_install "$@" ;;
    update) cmd_update "$@" ;;
    start) cmd_start "$@" ;;
    run) cmd_run "${1:-}" run ;;
    stop) cmd_stop "$@" ;;
    status) cmd_status "$@" ;;
    env) cmd_env ;;
    _restart) cmd_restart_internal "$@" ;;
    _upgrade) cmd_upgrade_internal "$@" ;;
    _testjvm) cmd_testjvm "$@" ;;
    *) usage ;;
esac
