package d.c;

/**
 * Stand-in for the camera cloud SDK's chat registration answer (an obfuscated class of its jar).
 * It is the data of a what == 400 Result; the app only checks its type and reads nothing from it.
 */
public class RegistRet {
}
