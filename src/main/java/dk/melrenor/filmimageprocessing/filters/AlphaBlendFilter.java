/*
 * Blends the incoming texture with a second texture by a mixture percentage, using a two-input
 * vertex shader and an alpha-blend fragment shader. Once the program exists, afterInit looks up
 * the extra attribute and uniforms, loads a bundled drawable as the default second texture and
 * sets the mix to 0.5. Each draw then binds that second texture to unit 1 before the arrays are
 * drawn.
 */
package dk.melrenor.filmimageprocessing.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import dk.melrenor.filmimageprocessing.R;
import dk.melrenor.filmimageprocessing.runners.TextureBuffer;
import dk.melrenor.filmimageprocessing.util.TextureHelper;

public class AlphaBlendFilter extends SimpleFilter {
    private int uMixturePercentLocation;
    private Context context;
    private int aAnotherTextureCoordinatesLocation;
    private int uAnotherTextureUnitLocation;

    private int anotherTextureId;

    public AlphaBlendFilter(Context context) {
        super(context, R.raw.two_input_vertex_shader, R.raw.alpha_blend_fragment_filter);
        this.context = context;
    }

    @Override
    public void afterInit() {
        aAnotherTextureCoordinatesLocation = GLES20.glGetAttribLocation(getProgramId(), "a_AnotherTextureCoordinates");
        uAnotherTextureUnitLocation = GLES20.glGetUniformLocation(getProgramId(), "u_AnotherTextureUnit");
        uMixturePercentLocation = GLES20.glGetUniformLocation(getProgramId(), "u_MixturePercent");

        // Default second input; setAnotherTextureId can swap it for another existing texture id,
        // which the next draw then binds.
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hellokitty);
        anotherTextureId = TextureHelper.loadTexture(bitmap);
        setMix(0.5f);
    }

    @Override
    protected void onDrawBeforeDrawArrays() {
        // The second texture takes its coordinates from the vertically flipped buffer, independent
        // of the texture buffer passed in for the main input.
        GLES20.glVertexAttribPointer(
                aAnotherTextureCoordinatesLocation, TEXTURE_COORDINATES_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false,
                0, TextureBuffer.VERTICALLY_FLIPPED.getTextureBuffer());

        GLES20.glEnableVertexAttribArray(aAnotherTextureCoordinatesLocation);

        // Set the active texture units to texture units 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, anotherTextureId);

        GLES20.glUniform1i(uAnotherTextureUnitLocation, 1); // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 1
    }

    /**
     * Relies on uMixturePercentLocation, which stays 0 until afterInit has looked it up.
     */
    public void setMix(float mix) {
        setFloat(uMixturePercentLocation, mix);
    }

    public void setAnotherTextureId(int anotherTextureId) {
        this.anotherTextureId = anotherTextureId;
    }
}
