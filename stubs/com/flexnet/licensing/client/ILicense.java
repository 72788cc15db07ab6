/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. An acquired licence; the stand-in never grants one, so no caller ever holds one.
 */
package com.flexnet.licensing.client;

public interface ILicense {
}
