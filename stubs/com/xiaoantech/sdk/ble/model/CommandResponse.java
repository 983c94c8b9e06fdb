package com.xiaoantech.sdk.ble.model;

/** Stand-in for the bike BLE SDK's answer to a command that the bike carried out. */
public class CommandResponse {
}
