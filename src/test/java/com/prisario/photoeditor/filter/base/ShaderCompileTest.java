/*
 * Gathers every fragment shader source, the files of res/raw and the inline sources of the filter
 * classes written out to temp files. It then runs glslangValidator on each and asserts exit code
 * 0, with the tool's output in the failure message.
 */
package com.prisario.photoeditor.filter.base;

import com.prisario.photoeditor.filter.BrightnessFilter;
import com.prisario.photoeditor.filter.ContrastFilter;
import com.prisario.photoeditor.filter.ExposureFilter;
import com.prisario.photoeditor.filter.FishEyeFilter;
import com.prisario.photoeditor.filter.FrameFilter;
import com.prisario.photoeditor.filter.HueFilter;
import com.prisario.photoeditor.filter.SaturationFilter;
import com.prisario.photoeditor.filter.ShadowFilter;
import com.prisario.photoeditor.filter.SharpenFilter;
import com.prisario.photoeditor.filter.TemperatureFilter;
import com.prisario.photoeditor.filter.VignetteFilter;
import com.prisario.photoeditor.gpu.AutoFixFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every fragment shader, in res/raw and inline, compiles as GLSL ES 1.00 (glslangValidator from
 * Debian's glslang-tools; a missing tool fails the test).
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderCompileTest {

    @Test
    public void everyShaderCompiles() throws Exception {
        List<File> shaders = new ArrayList<>();
        // The path is relative to the working directory; from elsewhere listFiles returns null and
        // the loop throws.
        for (File file : new File("src/main/res/raw").listFiles()) {
            // Every file in raw that is not a PNG is taken as a shader.
            if (!file.getName().endsWith(".png")) {
                shaders.add(file);
            }
        }
        // Keeps a wrong or empty directory from passing with nothing checked.
        assertTrue(shaders.size() >= 25);
        // The base FilterItem is included for its own default shader.
        FilterItem[] inline = {new FilterItem(), new BrightnessFilter(), new ContrastFilter(), new HueFilter(),
                new SaturationFilter(), new ExposureFilter(), new ShadowFilter(), new TemperatureFilter(),
                new VignetteFilter(), new SharpenFilter(), new FishEyeFilter(), new FrameFilter(), new AutoFixFilter()};
        for (FilterItem filter : inline) {
            File file = File.createTempFile(filter.getClass().getSimpleName(), ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), filter.fragmentShaderSource.getBytes(StandardCharsets.UTF_8));
            shaders.add(file);
        }
        for (File shader : shaders) {
            // -S frag names the stage outright, since the file extensions do not.
            Process process = new ProcessBuilder("glslangValidator", "-S", "frag", shader.getPath())
                    .redirectErrorStream(true).start();
            // The output is read in full before waitFor, so a full pipe cannot block the process.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(shader.getName() + ": " + output, 0, process.waitFor());
        }
    }
}
