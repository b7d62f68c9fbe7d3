package app.linkage;

// What the client's hooks keep for this run (App.getState()).
public class ClientState {

	final CategoryRegistry categoryRegistry = new CategoryRegistry();
}
