package com.soldelin.heroesofhistory;

/**
 * Returns command-line arguments to pass to Unity, to select the render threading mode.
 *
 * The default command-line arguments include {@link #GLES_THREADING_ARGUMENT}, which forces render threading (-force-gfx-mt).
 */
public final class RenderThreadingSelector {
    /**
     * The command-line argument to specify render threading mode.
     */
    static final String GLES_THREADING_ARGUMENT = "-force-gfx-mt";

    /**
     * Any argument with this prefix counts as a threading choice already made, so it is kept and
     * nothing is added.
     */
    private static final String THREADING_ARGUMENT_PREFIX = "-force-gfx-";

    private RenderThreadingSelector() {}

    /**
     * @param initialArguments the arguments to update.
     * @param forceVulkan true if Vulkan is requested. In this case initialArguments are returned unchanged.
     * @return the updated arguments: appended with the rendering thread argument ({@link #GLES_THREADING_ARGUMENT}) unless a threading argument already exists.
     */
    public static String updateUnityCommandLineArguments(String initialArguments, boolean forceVulkan) {
        // Example: "-foo" becomes "-foo -force-gfx-mt"; null becomes "-force-gfx-mt";
        // "-force-gfx-st" is returned unchanged.
        return !forceVulkan && !hasThreadingArgument(initialArguments) ? appendArgument(initialArguments, GLES_THREADING_ARGUMENT) : initialArguments;
    }

    private static boolean hasThreadingArgument(String initialArguments) {
        if (initialArguments == null)
            return false;

        // Trimming first stops leading whitespace from producing an empty first token.
        final String[] args = initialArguments.trim().split("\\s+");

        for (String val : args) {
            if (val.startsWith(THREADING_ARGUMENT_PREFIX))
                return true;
        }

        return false;
    }

    private static String appendArgument(String arguments, String newArgument) {
        // Null or empty input gives the argument alone, with no leading space.
        if (arguments == null || arguments.isEmpty())
            return newArgument;

        return arguments + " " + newArgument;
    }
}
