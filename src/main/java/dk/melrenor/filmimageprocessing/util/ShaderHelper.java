package dk.melrenor.filmimageprocessing.util;

import android.opengl.GLES20;

import dk.melrenor.log.Logger;

import java.util.Locale;

public class ShaderHelper {

    /**
     * Compiles both shaders and links them into a program, whose id is returned. A shader that
     * does not compile or a program that does not link is logged with GL's info log.
     */
    public static int buildProgram(String vertexShaderSource, String fragmentShaderSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        int programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            Logger.w(String.format(Locale.US, "ShaderHelper#buildProgram Linking of program [%d] failed [%s]",
                    programId, GLES20.glGetProgramInfoLog(programId)));
        }

        // The program keeps its own copy, so the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        return programId;
    }

    private static int compileShader(int type, String source) {
        int shaderId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Logger.w(String.format(Locale.US, "ShaderHelper#compileShader Compilation of shader failed [%s]\n%s",
                    GLES20.glGetShaderInfoLog(shaderId), source));
        }
        return shaderId;
    }
}
