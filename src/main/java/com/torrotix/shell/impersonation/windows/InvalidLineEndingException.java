/*
 * Signals a CR in a status line that is not directly followed by LF. It carries the character that
 * came after the CR, which is otherwise dropped.
 */
package com.torrotix.shell.impersonation.windows;

import java.io.IOException;

public class InvalidLineEndingException extends IOException {
    private static final long serialVersionUID = 1L;

    private final char lostCharacter;

    InvalidLineEndingException(String message, char lostCharacter) {
        super(message);

        this.lostCharacter = lostCharacter;
    }

    public char getLostCharacter() {
        return lostCharacter;
    }

}
