// Stand-in for Minecraft 1.20.1's ToastComponent: toasts are printed by SystemToast.
package net.minecraft.client.gui.components.toasts;

public class ToastComponent {}
