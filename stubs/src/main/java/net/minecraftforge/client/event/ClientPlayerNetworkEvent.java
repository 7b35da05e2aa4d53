// Stand-in for Forge 47's ClientPlayerNetworkEvent and its LoggingOut.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
