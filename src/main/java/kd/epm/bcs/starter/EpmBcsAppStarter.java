package kd.epm.bcs.starter;

/**
 * The app's starter. The forecast module names it as the logger of its result consumer.
 */
public class EpmBcsAppStarter {
}
