// Stand-in for the Fabric loader's physical side.
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
