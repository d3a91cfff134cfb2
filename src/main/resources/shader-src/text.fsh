#version 330
#extension GL_ARB_separate_shader_objects : enable

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

vec4 calculateFinalColor(vec4 color) {
    return color;
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a < 0.1) {
        discard;
    }
    fragColor = calculateFinalColor(color);
}
