#!/usr/bin/env bash
# Lays out a deployment server home, creates its Derby database and starts / stops the server
# (com.torrotix.ds.UDeployServer) in it.
#
#   server.sh start   <home> [options]  install <home> if it has no conf/server/installed.properties,
#                                       then start the server in the background and wait until it
#                                       has started (log line "... server version ... started.")
#   server.sh run     <home> [options]  the same, in the foreground (Ctrl-C stops it)
#   server.sh install <home> [options]  only lay out <home>, make its keystores and create the database
#   server.sh stop    <home>            ask the server to stop (the "shutdown" file in <home>/bin that
#                                       the server polls) and wait for it; SIGTERM (the server's own
#                                       JVM shutdown hook) if it has not stopped after 120 s
#   server.sh status  <home>
#
# Install options (ignored when <home> is already installed):
#   --port N             HTTP port (install.server.web.port), default 8080; the system settings
#                        externalURL and externalUserURL start as http://localhost:N
#   --https-port N       HTTPS port (install.server.web.https.port), default port+1
#   --agent-port N       agent communication TLS port (agentcomm.uri), default port+2
#   --derby-port N       Derby network server port (database.derby.port), default port+3
#   --admin-password P   password of the "admin" user, default "admin"
#   --vendor ibm|hcl     vendor.name, default ibm
#   --user-id-auth       server.userIdAuthScheme.enabled=true: accept requests that frontend servers
#                        (server.dfe.enabled=true) relay with the user id they authenticated
#   --build              run "mvn package" first (done anyway when the jar is missing, older than
#                        a source file, or without the server class)
#
# Environment: JAVA_HOME (else java on PATH), JAVA_OPTS (extra JVM options), DS_SERVER_JAR (a jar or
# class folder to install instead of target/deploy-server-*.jar), DS_EXTRA_CLASSPATH (appended to the
# class path written into the home).
#
# The home: bin/ (working directory of the server), lib/ (server jar + classpath.txt),
# conf/server/{installed.properties,secured-installed.properties,log4j2.xml,ds-navigation.config,notification-templates/},
# conf/{installed.version,encryption.keystore,server.keystore}, opt/tomcat/webapps/ROOT (the webapp),
# opt/air-agentupgrade.jar (agent install bundle of the SSH agent install),
# var/{log,email,temp,db,repository/{stage,blob},plugins/...}. Passwords are written in plain text
# into secured-installed.properties; the server scrambles them at its first start.
# No licence server is configured (license.server.url unset): the server runs in its evaluation
# period, counted from the install date it records at its first start.
set -euo pipefail

PROJECT=$(cd "$(dirname "${BASH_SOURCE[0]}")/../../.." && pwd)
DIST="$PROJECT/src/main/dist"
MAIN_CLASS=com.torrotix.ds.UDeployServer
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java

die() { echo "server.sh: $*" >&2; exit 1; }

usage() {
    sed -n '2,/^set -euo/p' "${BASH_SOURCE[0]}" | sed -e '/^set -euo/d' -e 's/^# \{0,1\}//' >&2
    exit 2
}

# ---- options --------------------------------------------------------------------------------

CMD=${1:-}; HOME_DIR=${2:-}
[ -n "$CMD" ] && [ -n "$HOME_DIR" ] || usage
shift 2
PORT=8080; HTTPS_PORT=; AGENT_PORT=; DERBY_PORT=; ADMIN_PASSWORD=admin; VENDOR=ibm; BUILD=; USER_ID_AUTH=false
while [ $# -gt 0 ]; do
    case "$1" in
        --port) PORT=$2; shift 2 ;;
        --https-port) HTTPS_PORT=$2; shift 2 ;;
        --agent-port) AGENT_PORT=$2; shift 2 ;;
        --derby-port) DERBY_PORT=$2; shift 2 ;;
        --admin-password) ADMIN_PASSWORD=$2; shift 2 ;;
        --vendor) VENDOR=$2; shift 2 ;;
        --build) BUILD=1; shift ;;
        --user-id-auth) USER_ID_AUTH=true; shift ;;
        *) usage ;;
    esac
done
for p in "$PORT" ${HTTPS_PORT:+"$HTTPS_PORT"} ${AGENT_PORT:+"$AGENT_PORT"} ${DERBY_PORT:+"$DERBY_PORT"}; do
    [[ "$p" =~ ^[0-9]+$ ]] && [ "$p" -gt 0 ] && [ "$p" -lt 65536 ] || die "not a port: $p"
done
HTTPS_PORT=${HTTPS_PORT:-$((PORT + 1))}
AGENT_PORT=${AGENT_PORT:-$((PORT + 2))}
DERBY_PORT=${DERBY_PORT:-$((PORT + 3))}
case "$VENDOR" in ibm|hcl) ;; *) die "--vendor must be ibm or hcl" ;; esac

case "$CMD" in install|start|run) mkdir -p "$HOME_DIR" ;; esac
[ -d "$HOME_DIR" ] || die "no such home: $HOME_DIR"
HOME_DIR=$(cd "$HOME_DIR" && pwd)
PROPS="$HOME_DIR/conf/server/installed.properties"
SECURED="$HOME_DIR/conf/server/secured-installed.properties"
PIDFILE="$HOME_DIR/var/server.pid"
CONSOLE="$HOME_DIR/var/log/server-console.out"
SERVER_LOG="$HOME_DIR/var/log/deployserver.out"

# ---- helpers --------------------------------------------------------------------------------

random_password() { local p; p=$(head -c 48 /dev/urandom | base64 | tr -dc 'A-Za-z0-9'); echo "${p:0:24}"; }

# value of a key in a properties file (simple key=value lines)
prop() { sed -n "s/^$(printf '%s' "$1" | sed 's/[.]/\\./g')=//p" "$2" | tail -1; }

# Builds the project (jar + dependency class path) when asked, when the jar is missing or older
# than a source file, or when it has no server main class.
ensure_built() {
    local jar
    jar=$(ls "$PROJECT"/target/deploy-server-*.jar 2>/dev/null | grep -v -e '-sources' -e '-tests' | head -1 || true)
    if [ -z "${DS_SERVER_JAR:-}" ] && [ -z "$BUILD" ]; then
        if [ -z "$jar" ] \
            || [ -n "$(cd "$PROJECT" && find pom.xml src/main stubs -newer "$jar" -type f ! -path 'src/main/dist/*' ! -path 'src/main/webapp/*' 2>/dev/null | head -1)" ] \
            || ! unzip -l "$jar" 'com/torrotix/ds/UDeployServer.class' >/dev/null 2>&1; then
            BUILD=1
        fi
    fi
    if [ -n "$BUILD" ]; then
        echo "Building the project (mvn package) ..."
        (cd "$PROJECT" && mvn -q -B package -DskipTests) || die "build failed"
    fi
    if [ -n "$BUILD" ] || [ ! -s "$PROJECT/target/classpath.txt" ]; then
        (cd "$PROJECT" && mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt) \
            || die "mvn dependency:build-classpath failed"
    fi
}

server_jar() {
    if [ -n "${DS_SERVER_JAR:-}" ]; then
        echo "$DS_SERVER_JAR"
    else
        ls "$PROJECT"/target/deploy-server-*.jar | grep -v -e '-sources' -e '-tests' | head -1
    fi
}

# class path of the installed home
home_classpath() {
    local cp=""
    if [ -d "$HOME_DIR/lib/classes" ]; then cp="$HOME_DIR/lib/classes"; fi
    for j in "$HOME_DIR"/lib/*.jar; do [ -e "$j" ] && cp="${cp:+$cp:}$j"; done
    echo "$cp:$(cat "$HOME_DIR/lib/classpath.txt")"
}

is_running() {
    [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

# ---- install --------------------------------------------------------------------------------

install_home() {
    [ -f "$PROPS" ] && die "$HOME_DIR is already installed ($PROPS exists)"
    command -v "$JAVA" >/dev/null || die "no java (set JAVA_HOME)"
    ensure_built
    local jar; jar=$(server_jar)
    [ -e "$jar" ] || die "no server jar: $jar"

    echo "Laying out $HOME_DIR ..."
    mkdir -p "$HOME_DIR"/{bin,lib,conf/server/notification-templates} \
             "$HOME_DIR"/var/{log,email,temp,db} \
             "$HOME_DIR"/var/repository/{stage,blob} \
             "$HOME_DIR"/var/plugins/{command/repo,command/stage,source/stage,status/repo} \
             "$HOME_DIR"/opt/tomcat/webapps/ROOT

    # server code: the project jar (or a class folder) and the dependency jars
    if [ -d "$jar" ]; then
        rm -rf "$HOME_DIR/lib/classes"; cp -r "$jar" "$HOME_DIR/lib/classes"
    else
        cp "$jar" "$HOME_DIR/lib/"
    fi
    tr -d '\n' < "$PROJECT/target/classpath.txt" > "$HOME_DIR/lib/classpath.txt"
    if [ -n "${DS_EXTRA_CLASSPATH:-}" ]; then printf ':%s' "$DS_EXTRA_CLASSPATH" >> "$HOME_DIR/lib/classpath.txt"; fi
    local cp; cp=$(home_classpath)

    # agent install bundle of the SSH agent install (UpgradeHelper: opt/air-agentupgrade.jar, run on
    # the target as com.torrotix.agent.upgrade.Stage1Install) and of the agent upgrade (served at
    # rest/agent/upgradeJar): the project jar, marked Compact-Aware in its manifest, with agent.sh,
    # the dependency jars (agent-install/lib/, stored) and their class path, in order and relative
    # to the bundle (agent-install/classpath.txt), under agent-install/
    if [ -f "$jar" ]; then
        local bundle; bundle=$(mktemp -d)
        mkdir -p "$bundle/agent-install/lib"
        cp "$DIST/agent.sh" "$bundle/agent-install/agent.sh"
        tr ':' '\n' < "$PROJECT/target/classpath.txt" | xargs -d '\n' cp -t "$bundle/agent-install/lib"
        sed 's#[^:]*/#agent-install/lib/#g' "$PROJECT/target/classpath.txt" > "$bundle/agent-install/classpath.txt"
        printf 'Compact-Aware: true\n' > "$bundle/manifest"
        cp "$jar" "$HOME_DIR/opt/air-agentupgrade.jar"
        "${JAVA%java}jar" uf0m "$HOME_DIR/opt/air-agentupgrade.jar" "$bundle/manifest" -C "$bundle" agent-install
        rm -rf "$bundle"
    fi

    # web application
    if [ -d "$PROJECT/src/main/webapp" ]; then
        cp -r "$PROJECT/src/main/webapp/." "$HOME_DIR/opt/tomcat/webapps/ROOT/"
    else
        echo "warning: $PROJECT/src/main/webapp is missing; the web application will be empty" >&2
    fi

    # server configuration files shipped with the project: conf/server/ds-navigation.config and the
    # notification templates the code names (TaskCreated, ApprovalCreated) and the process template
    cp -r "$DIST/conf/." "$HOME_DIR/conf/"

    # installed.version: the same value as the classpath resource installed.version
    local version
    if [ -d "$jar" ]; then
        version=$(cat "$jar/installed.version" 2>/dev/null || true)
    else
        version=$(unzip -p "$jar" installed.version 2>/dev/null || true)
    fi
    version=$(printf '%s\n' "$version" | sed -n 's/^installed\.version[ \t]*[=:][ \t]*//p' | tr -d '\r' | tail -1)
    [ -n "$version" ] || die "no classpath resource installed.version (key installed.version) in $jar"
    printf 'installed.version=%s\n' "$version" > "$HOME_DIR/conf/installed.version"

    # keystores, made by the project's key code
    local enc_pw srv_pw db_pw client_pw key_alias
    enc_pw=$(random_password); srv_pw=$(random_password); db_pw=$(random_password); client_pw=$(random_password)
    echo "Creating keystores ..."
    # left over from an install that did not finish: made again with the new passwords
    rm -f "$HOME_DIR"/conf/encryption.keystore* "$HOME_DIR/conf/server.keystore" "$HOME_DIR"/conf/server/s2s-client-identity.keystore
    key_alias=$("$JAVA" -cp "$cp" "$DIST/InstallKeys.java" \
        "$HOME_DIR/conf/encryption.keystore" aes128key "$enc_pw" \
        "$HOME_DIR/conf/server.keystore" server "$(hostname -f 2>/dev/null || hostname)" "$srv_pw" | tail -1) \
        || die "keystore creation failed"

    cat > "$SECURED" <<EOF
# Written by server.sh install; the server scrambles these values at its first start.
hibernate.connection.password=$db_pw
encryption.keystore.password=$enc_pw
server.keystore.password=$srv_pw
agentcomm.keystore.password=$client_pw
EOF
    chmod 600 "$SECURED"

    cat > "$HOME_DIR/conf/server/log4j2.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<!-- Server logging; paths are relative to the server's working directory bin/. Watched every 5 s:
     the server rewrites this file from its stored logging configuration (loggingConfig). -->
<Configuration status="warn" monitorInterval="5">
  <Appenders>
    <RollingFile name="deployserver" fileName="../var/log/deployserver.out"
                 filePattern="../var/log/deployserver.out.%i">
      <PatternLayout pattern="%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n"/>
      <Policies><SizeBasedTriggeringPolicy size="50 MB"/></Policies>
      <DefaultRolloverStrategy max="5"/>
    </RollingFile>
    <RollingFile name="cleanup" fileName="../var/log/cleanup.out"
                 filePattern="../var/log/cleanup.out.%i">
      <PatternLayout pattern="%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n"/>
      <Policies><SizeBasedTriggeringPolicy size="10 MB"/></Policies>
      <DefaultRolloverStrategy max="2"/>
    </RollingFile>
  </Appenders>
  <Loggers>
    <Logger name="com.torrotix.ds.cleanup" level="info" additivity="false">
      <AppenderRef ref="cleanup"/>
    </Logger>
    <Logger name="org.hibernate" level="warn"/>
    <Logger name="com.zaxxer.hikari" level="warn"/>
    <Root level="info">
      <AppenderRef ref="deployserver"/>
    </Root>
  </Loggers>
</Configuration>
EOF

    create_database "$cp" "$db_pw"

    # written last: its presence marks the home as installed
    cat > "$PROPS" <<EOF
# Written by server.sh install on $(date -u '+%Y-%m-%d %H:%M:%S UTC'). Paths are relative to bin/.
vendor.name=$VENDOR
database.type=derby
database.derby.port=$DERBY_PORT
database.derby.listen.address=localhost
hibernate.connection.driver_class=org.apache.derby.jdbc.EmbeddedDriver
hibernate.connection.url=jdbc:derby:data
hibernate.connection.username=ds
encryption.keystore=../conf/encryption.keystore
encryption.keystore.alias=aes128key
server.keystore=../conf/server.keystore
server.key.alias=$key_alias
install.server.web.port=$PORT
install.server.web.https.port=$HTTPS_PORT
agentcomm.uri=wss://127.0.0.1:$AGENT_PORT
com.torrotix.ds.UDeployServer.multiserver=false
server.userIdAuthScheme.enabled=$USER_ID_AUTH
EOF
    echo "Installed $HOME_DIR (HTTP $PORT, HTTPS $HTTPS_PORT, agents $AGENT_PORT, Derby $DERBY_PORT, vendor $VENDOR)"
}

# Creates the Derby database var/db/data (the name hibernate.connection.url points at, relative to
# derby.system.home = var/db) with the project's change-sets, through its Ant build file.
create_database() {
    local cp=$1 db_pw=$2
    local build="$DIST/db/db-install.xml"
    [ -f "$build" ] || die "no database build file $build"
    echo "Creating the database ..."
    rm -rf "$HOME_DIR/var/db/data"
    (cd "$HOME_DIR/bin" && "$JAVA" -cp "$cp" org.apache.tools.ant.Main -f "$build" \
        -Ddb.type=derby \
        -Ddb.driver=org.apache.derby.jdbc.EmbeddedDriver \
        "-Ddb.url=jdbc:derby:$HOME_DIR/var/db/data;create=true" \
        -Ddb.user=ds "-Ddb.password=$db_pw" \
        "-Dinstall.admin.password=$ADMIN_PASSWORD" "-Dinstall.server.web.port=$PORT" \
        > "$HOME_DIR/var/log/db-install.out" 2>&1) \
        || { tail -30 "$HOME_DIR/var/log/db-install.out" >&2; die "database creation failed (log: $HOME_DIR/var/log/db-install.out)"; }
}

# ---- start / stop ---------------------------------------------------------------------------

java_command() {
    local vendor; vendor=$(prop vendor.name "$PROPS"); vendor=${vendor:-ibm}
    JAVA_CMD=("$JAVA" -Xms256m -Xmx2g
        "-Dvendor.name=$vendor"
        -Dlog4j2.configurationFactory=com.torrotix.container.tomcat.ServerXmlConfigurationFactory
        -Dfile.encoding=UTF-8 -Djava.awt.headless=true
        --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED
        --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED
        --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED
        --add-opens=java.base/java.util.concurrent=ALL-UNNAMED
        --add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED
        ${JAVA_OPTS:-}
        -cp "$(home_classpath)" "$MAIN_CLASS")
}

ensure_installed() {
    if [ ! -f "$PROPS" ]; then
        install_home
    fi
    [ -f "$SECURED" ] || die "missing $SECURED"
}

start_server() {
    ensure_installed
    is_running && die "already running (pid $(cat "$PIDFILE"))"
    java_command
    rm -f "$HOME_DIR/bin/shutdown"
    local logsize=0
    [ -f "$SERVER_LOG" ] && logsize=$(stat -c %s "$SERVER_LOG")
    echo "Starting the server in $HOME_DIR (console: $CONSOLE, log: $SERVER_LOG) ..."
    (cd "$HOME_DIR/bin" && exec nohup "${JAVA_CMD[@]}" >> "$CONSOLE" 2>&1 < /dev/null) &
    echo $! > "$PIDFILE"
    local pid; pid=$(cat "$PIDFILE")
    local port; port=$(prop install.server.web.port "$PROPS")
    local i
    for i in $(seq 1 600); do
        if ! kill -0 "$pid" 2>/dev/null; then
            tail -20 "$CONSOLE" >&2
            [ -f "$SERVER_LOG" ] && tail -c +$((logsize + 1)) "$SERVER_LOG" \
                | grep -e 'Failed to start' -e '^Caused by' | head -20 >&2
            rm -f "$PIDFILE"
            die "the server exited during start (see $CONSOLE and $SERVER_LOG)"
        fi
        if [ -f "$SERVER_LOG" ]; then
            if tail -c +$((logsize + 1)) "$SERVER_LOG" | grep -q 'server version .* started\.'; then
                echo "Server started (pid $pid): http://localhost:$port/"
                return 0
            fi
            if tail -c +$((logsize + 1)) "$SERVER_LOG" | grep -q 'Failed to start'; then
                tail -c +$((logsize + 1)) "$SERVER_LOG" | grep -A30 'Failed to start' | head -60 >&2
                stop_server >&2 || true
                die "the server failed to start (see $SERVER_LOG)"
            fi
        fi
        sleep 1
    done
    die "the server has not reported its start after 600 s (pid $pid; see $SERVER_LOG)"
}

run_server() {
    ensure_installed
    is_running && die "already running (pid $(cat "$PIDFILE"))"
    java_command
    rm -f "$HOME_DIR/bin/shutdown"
    cd "$HOME_DIR/bin"
    echo $$ > "$PIDFILE"
    exec "${JAVA_CMD[@]}"
}

stop_server() {
    if ! is_running; then
        rm -f "$PIDFILE"
        echo "The server is not running."
        return 0
    fi
    local pid; pid=$(cat "$PIDFILE")
    echo "Stopping the server (pid $pid) ..."
    # Container.waitForSystemShutdown polls for this file about once a second.
    touch "$HOME_DIR/bin/shutdown"
    local i
    for i in $(seq 1 120); do
        kill -0 "$pid" 2>/dev/null || { rm -f "$PIDFILE"; echo "Server stopped."; return 0; }
        sleep 1
    done
    # The JVM shutdown hook (Container.requestShutdown) runs on SIGTERM.
    echo "Still running after 120 s; sending SIGTERM" >&2
    kill -TERM "$pid" 2>/dev/null || true
    for i in $(seq 1 60); do
        kill -0 "$pid" 2>/dev/null || { rm -f "$PIDFILE"; echo "Server stopped."; return 0; }
        sleep 1
    done
    die "the server (pid $pid) did not stop"
}

case "$CMD" in
    install) install_home ;;
    start) start_server ;;
    run) run_server ;;
    stop) stop_server ;;
    status) if is_running; then echo "running (pid $(cat "$PIDFILE"))"; else echo "not running"; exit 3; fi ;;
    *) usage ;;
esac
