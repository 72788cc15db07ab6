package com.torrotix.air.devilfish.agentcomm;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * This class provides common log4j loggers for agentcomm components and utilities for
 * working with them.
 */
public final class ACLoggers {
    
    /**
     * Logs activity in the connection layer.
     */
    public static final class conn {
        
        /**
         * Logger names are hierarchical in log4j, so a level set on "ucd.comm.conn" also applies
         * to this logger and to the raw read and write loggers.
         */
        public static final Logger state = Logger.getLogger("ucd.comm.conn.state");
        
        /**
         * Logs activity in raw connections.
         */
        public static final class raw {
            
            /**
             * Logs information of data received over sockets.
             */
            public static final Logger read = Logger.getLogger("ucd.comm.conn.raw.read");
            
            /**
             * Logs information of data written to sockets.
             */
            public static final Logger write = Logger.getLogger("ucd.comm.conn.raw.write");
            
            private raw() {
            }
        }
        
        private conn() {
        }
    }
    
    /**
     * Logs activity in the dialogue (message) layer.
     */
    public static final class msg {
        
        /**
         * Logs activity involving the "send" procedure.
         */
        public static final Logger send = Logger.getLogger("ucd.comm.msg.send");
        
        /**
         * Logs activity involving the "recv" procedure.
         */
        public static final Logger recv = Logger.getLogger("ucd.comm.msg.recv");
        
        private msg() {
        }
    }
    
    /**
     * Logs activity involving the "no idle" library methods in dialogues.
     */
    public static final class noidle {
        
        /** Logs activity involving the "no idle send" methods in dialogue */
        public static final Logger send = Logger.getLogger("ucd.comm.noidle.send");
        
        /** Logs activity involving the "no idle recv" methods in dialogue */
        public static final Logger recv = Logger.getLogger("ucd.comm.noidle.recv");
        
        private noidle() {
        }
    }
    
    /**
     * Logs timings of various operations.
     */
    public static final class time {
        
        /**
         * These names sit under "ucd.comm.time" and not "ucd.comm.msg", so timing output can be
         * enabled separately from message logging.
         */
        public static class msg {
            /** Logs timing events of message sends */
            public static final Logger send = Logger.getLogger("ucd.comm.time.msg.send");
            private msg() { }
        }
        
        public static class noidle {
            /** Logs timing events of "no idle" message sends */
            public static final Logger send = Logger.getLogger("ucd.comm.time.noidle.send");
            private noidle() { }
        }
        
        public static class raw {
            public static final Logger write = Logger.getLogger("ucd.comm.time.raw.write");
            private raw() { }
        }
        
        private time() { }
    }
    
    public static String formatSocketAddress(SocketAddress sa) {
        if (sa == null) {
            return "<none>";
        }
        else if (sa instanceof InetSocketAddress) {
            InetSocketAddress isa = (InetSocketAddress) sa;
            InetAddress addr = isa.getAddress();
            int port = isa.getPort();
            // An unresolved InetSocketAddress has no InetAddress, so the host name it was created
            // with is printed instead.
            if (addr == null) {
                return isa.getHostName() + ":" + port;
            }
            else if (addr instanceof Inet4Address) {
                return addr.getHostAddress() + ":" + port;
            }
            else if (addr instanceof Inet6Address) {
                return "[" + addr.getHostAddress() + "]:" + port;
            }
            else {
                return addr + ":" + port;
            }
        }
        else {
            return "{" + sa + "}";
        }
    }
    
    /**
     * Holds only logger constants and a helper; it is not instantiable.
     */
    private ACLoggers() {
    }
}
